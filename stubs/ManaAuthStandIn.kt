// Plain stand-in for the mana auth service (sign-in is not rebuilt here), with the account's
// avatar, theme pass and the feedback intake. Accounts live in memory; started on 127.0.0.1 by
// StandIns for the tests and the start.
package ev.mana.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ManaAuthStandIn : StubServer() {
    class Account(val email: String, val password: String, val name: String?) {
        var verified = false
        var twoFactor = false
        var themePass: JsonObject? = null
        var avatarPng: ByteArray? = null
    }

    private class Access(val email: String, val expiresAtMillis: Long)

    val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Access>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** Lifetime of the access tokens issued from now on. */
    @Volatile var accessTtlSeconds = 3600L
    @Volatile var refreshes = 0
        private set
    val resetRequests = CopyOnWriteArrayList<String>()
    val feedback = CopyOnWriteArrayList<JsonObject>()

    /** A verified account, as if signed up and confirmed. */
    fun addAccount(email: String, password: String, twoFactor: Boolean = false): Account =
        Account(email, password, null).also {
            it.verified = true
            it.twoFactor = twoFactor
            accounts[email] = it
        }

    /** Confirms the sign-up of [email], as its e-mail link would. */
    fun verify(email: String) {
        accounts.getValue(email).verified = true
    }

    /** The account an unexpired access token belongs to. */
    fun emailFor(accessToken: String?): String? =
        accessToken?.let { accessTokens[it] }?.takeIf { it.expiresAtMillis > System.currentTimeMillis() }?.email

    override fun handle(ex: HttpExchange) {
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /auth/login" -> {
                val body = ex.jsonBody()
                val account = accounts[body.string("email")]
                when {
                    account == null || account.password != body.string("password") ->
                        ex.reply(401, message("E-Mail oder Passwort ist falsch."))
                    !account.verified -> ex.reply(403, message("Bitte bestätige zuerst deine E-Mail-Adresse."))
                    account.twoFactor -> ex.reply(200, buildJsonObject { put("twoFactorRequired", true) })
                    else -> ex.reply(200, issue(account.email))
                }
            }
            "POST /auth/register" -> {
                val body = ex.jsonBody()
                val email = body.string("email").orEmpty()
                val password = body.string("password").orEmpty()
                when {
                    "@" !in email -> ex.reply(400, message("Das ist keine gültige E-Mail-Adresse."))
                    password.length < 8 -> ex.reply(400, message("Das Passwort braucht mindestens 8 Zeichen."))
                    accounts.containsKey(email) -> ex.reply(409, message("Für diese E-Mail gibt es schon ein Konto."))
                    else -> {
                        accounts[email] = Account(email, password, body.string("name"))
                        ex.reply(200, buildJsonObject { put("verificationRequired", true) })
                    }
                }
            }
            "POST /auth/forgot-password" -> {
                ex.jsonBody().string("email")?.let(resetRequests::add)
                ex.reply(200, buildJsonObject { })
            }
            "POST /auth/refresh" -> {
                val email = refreshTokens.remove(ex.jsonBody().string("refreshToken"))
                if (email == null) {
                    ex.reply(401, message("Sitzung abgelaufen, bitte neu anmelden."))
                } else {
                    refreshes++
                    ex.reply(200, issue(email))
                }
            }
            "POST /auth/logout" -> {
                refreshTokens.remove(ex.jsonBody().string("refreshToken"))
                ex.reply(200, buildJsonObject { })
            }
            "GET /auth/avatar" -> withAccount(ex) { account ->
                account.avatarPng?.let { ex.responseHeaders.add("Content-Type", "image/png"); ex.reply(200, it) }
                    ?: ex.reply(404, message("Kein Avatar."))
            }
            "GET /auth/theme-pass" -> withAccount(ex) { account ->
                ex.reply(account.themePass?.let { 200 } ?: 404, account.themePass ?: message("Kein Theme-Pass."))
            }
            "POST /feedback" -> {
                val body = ex.jsonBody()
                when {
                    body.string("text").isNullOrBlank() -> ex.reply(400, message("Das Feedback ist leer."))
                    body.string("text")!!.length > 2000 -> ex.reply(413, message("Das Feedback ist zu lang (höchstens 2000 Zeichen)."))
                    else -> {
                        feedback += buildJsonObject {
                            body.forEach { (k, v) -> put(k, v) }
                            put("account", emailFor(ex.bearer()))
                        }
                        ex.reply(201, buildJsonObject { })
                    }
                }
            }
            else -> ex.reply(404, message("Nicht gefunden."))
        }
    }

    private fun withAccount(ex: HttpExchange, block: (Account) -> Unit) {
        val account = emailFor(ex.bearer())?.let { accounts[it] }
        if (account == null) ex.reply(401, message("Nicht angemeldet.")) else block(account)
    }

    private fun issue(email: String): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Access(email, System.currentTimeMillis() + accessTtlSeconds * 1000)
        refreshTokens[refresh] = email
        return buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
            put("expiresIn", accessTtlSeconds)
        }
    }
}

internal fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content

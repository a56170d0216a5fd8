package ev.mana.core.auth

import ev.mana.core.services.ManaHttpException
import ev.mana.core.services.ensureOk
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/** Where the account stands; screens treat everything but [SignedIn] as signed out. */
sealed interface AuthStatus {
    data object SignedOut : AuthStatus
    data class SignedIn(val email: String) : AuthStatus
    /** The account has two-factor sign-in, which only the web app offers. */
    data object TwoFactorRequired : AuthStatus
    data class Failed(val error: Throwable) : AuthStatus
}

/** What a registration led to. */
sealed interface RegisterOutcome {
    data object SignedIn : RegisterOutcome
    data class AwaitingVerification(val email: String) : RegisterOutcome
    data class Failed(val error: Throwable) : RegisterOutcome
}

/**
 * Client of the mana auth service: sign-in, sign-up, password reset and sign-out, with the session
 * kept in [tokenStore] and the access token renewed through the refresh token.
 */
class AuthClient(
    private val http: HttpClient,
    baseUrl: String,
    private val tokenStore: TokenStore,
) {
    val base: String = baseUrl.trimEnd('/')

    private val _status = MutableStateFlow<AuthStatus>(AuthStatus.SignedOut)
    val status: StateFlow<AuthStatus> = _status.asStateFlow()
    private val refreshLock = Mutex()

    /** Brings a kept session back. */
    fun bootstrap() {
        tokenStore.load()?.let { _status.value = AuthStatus.SignedIn(it.email) }
    }

    suspend fun signIn(email: String, password: String): AuthStatus = try {
        val tokens = call("/auth/login", Credentials(email = email.trim(), password = password))
        if (tokens.twoFactorRequired) AuthStatus.TwoFactorRequired else keep(email.trim(), tokens)
    } catch (e: Exception) {
        AuthStatus.Failed(e)
    }

    suspend fun register(email: String, password: String, name: String?, callbackUrl: String): RegisterOutcome = try {
        val tokens = call("/auth/register", Registration(email.trim(), password, name, callbackUrl))
        if (tokens.accessToken == null) {
            RegisterOutcome.AwaitingVerification(email.trim())
        } else {
            keep(email.trim(), tokens)
            RegisterOutcome.SignedIn
        }
    } catch (e: Exception) {
        RegisterOutcome.Failed(e)
    }

    /** Throws when the service refuses the request. */
    suspend fun requestPasswordReset(email: String, redirectUrl: String) {
        call("/auth/forgot-password", ResetRequest(email.trim(), redirectUrl))
    }

    suspend fun signOut() {
        val session = tokenStore.load()
        tokenStore.clear()
        _status.value = AuthStatus.SignedOut
        // The service forgets the refresh token; the device has already forgotten it either way.
        if (session != null) runCatching { call("/auth/logout", Refresh(session.refreshToken)) }
    }

    /**
     * A valid access token, renewed when it has (nearly) run out. Throws when signed out, or when
     * the service no longer takes the refresh token, which also signs out.
     */
    suspend fun freshAccessToken(): String = refreshLock.withLock {
        val session = tokenStore.load() ?: throw IllegalStateException("Nicht angemeldet.")
        if (System.currentTimeMillis() < session.expiresAtMillis - 30_000) return session.accessToken
        val tokens = try {
            call("/auth/refresh", Refresh(session.refreshToken))
        } catch (e: Exception) {
            if ((e as? ManaHttpException)?.status == 401) {
                tokenStore.clear()
                _status.value = AuthStatus.SignedOut
            }
            throw e
        }
        keep(session.email, tokens)
        tokenStore.load()!!.accessToken
    }

    private fun keep(email: String, tokens: Tokens): AuthStatus {
        tokenStore.save(
            AuthSession(
                email = email,
                accessToken = tokens.accessToken!!,
                refreshToken = tokens.refreshToken!!,
                expiresAtMillis = System.currentTimeMillis() + tokens.expiresIn * 1000,
            ),
        )
        return AuthStatus.SignedIn(email).also { _status.value = it }
    }

    private suspend inline fun <reified T> call(path: String, body: T): Tokens {
        val resp = http.post(base + path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        ensureOk(resp)
        return resp.body()
    }

    @Serializable
    private data class Credentials(val email: String, val password: String)

    @Serializable
    private data class Registration(val email: String, val password: String, val name: String?, val callbackUrl: String)

    @Serializable
    private data class ResetRequest(val email: String, val redirectUrl: String)

    @Serializable
    private data class Refresh(val refreshToken: String)

    /** Every answer of the service: tokens, the two-factor flag, or nothing for the rest. */
    @Serializable
    private data class Tokens(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val expiresIn: Long = 0,
        val twoFactorRequired: Boolean = false,
    )
}

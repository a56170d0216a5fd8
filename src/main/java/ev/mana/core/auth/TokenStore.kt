package ev.mana.core.auth

import kotlinx.serialization.Serializable

/** The tokens of a signed-in account; the access token holds until [expiresAtMillis]. */
@Serializable
data class AuthSession(
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
)

/** Where [AuthClient] keeps the session, so that it outlives the process. */
interface TokenStore {
    fun load(): AuthSession?
    fun save(session: AuthSession)
    fun clear()
}

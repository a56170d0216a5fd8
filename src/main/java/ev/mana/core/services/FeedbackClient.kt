package ev.mana.core.services

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable

/** Sends in-app feedback to the mana feedback intake, tagged with [appId] and [version]. */
class FeedbackClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    private val appId: String,
    private val version: String?,
) {
    /** Sends [text]; signed out it goes without an account. Throws [ManaHttpException] when refused. */
    suspend fun send(text: String) {
        val token = runCatching { auth.freshAccessToken() }.getOrNull()
        val resp = http.post(auth.base + "/feedback") {
            token?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            setBody(FeedbackReq(appId = appId, version = version, text = text))
        }
        ensureOk(resp)
    }

    @Serializable
    private data class FeedbackReq(val appId: String, val version: String?, val text: String)
}

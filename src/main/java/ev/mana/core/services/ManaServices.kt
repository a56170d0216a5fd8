/*
 * Rejects non-2xx responses by throwing ManaHttpException with status and first 200 body
 * characters.
 */
package ev.mana.core.services

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

suspend fun ensureOk(resp: HttpResponse) {
    if (resp.status.value !in 200..299) {
        throw ManaHttpException(resp.status.value, resp.bodyAsText().take(200))
    }
}

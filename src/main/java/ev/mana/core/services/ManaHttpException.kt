package ev.mana.core.services

import ev.mana.core.net.manaJson
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A mana service answered outside 200..299. The message is the body's readable "message" where
 * it has one, else the status.
 */
class ManaHttpException(val status: Int, val body: String) : RuntimeException(
    runCatching { manaJson.parseToJsonElement(body).jsonObject.getValue("message").jsonPrimitive.content }
        .getOrElse { "HTTP $status" },
)

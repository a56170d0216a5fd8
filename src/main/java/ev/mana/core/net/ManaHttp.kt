package ev.mana.core.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The JSON of every mana service: unknown keys are ignored, defaults are written out. */
val manaJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** The one Ktor client of an app, reading and writing [manaJson]. */
fun manaHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
    install(ContentNegotiation) { json(manaJson) }
}

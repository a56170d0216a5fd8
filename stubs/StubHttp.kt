// Shared plumbing of the two stand-ins in this folder: a JDK HttpServer on 127.0.0.1 and JSON replies.
package ev.mana.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A server on a free port of 127.0.0.1, every request going to [handle]. */
abstract class StubServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                ex.reply(500, buildJsonObject { put("message", e.toString()) })
            } finally {
                ex.close()
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    protected abstract fun handle(ex: HttpExchange)
}

fun HttpExchange.reply(status: Int, body: JsonElement? = null) {
    val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
    if (body != null) responseHeaders.add("Content-Type", "application/json")
    reply(status, bytes)
}

/** Reads (and drops) what is left of the request first, so the client can reuse the connection. */
fun HttpExchange.reply(status: Int, bytes: ByteArray) {
    requestBody.transferTo(OutputStream.nullOutputStream())
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}

fun HttpExchange.jsonBody(): JsonObject =
    requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }

fun HttpExchange.bearer(): String? = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

fun message(text: String): JsonObject = buildJsonObject { put("message", text) }

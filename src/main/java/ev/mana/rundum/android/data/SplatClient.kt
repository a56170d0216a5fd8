/*
 * Wraps the scan REST API. JSON calls go through the Ktor client and the private get/postJson
 * helpers, which attach a Bearer token from AuthClient to each request and pass every response
 * through ensureOk, so any non-2xx status becomes a SplatHttpException carrying the status, the
 * parsed "error" field and the raw body. The two upload methods bypass Ktor: they stream a file
 * over HttpURLConnection on the IO dispatcher and use the same error decoding. parseErrorCode is
 * shared by both paths and yields null for any body it cannot read as a JSON object.
 */
package ev.mana.rundum.android.data

import ev.mana.core.auth.AuthClient
import ev.mana.core.net.manaJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * REST client for the splat scan API. Every request carries a Bearer JWT
 * from the shared `AuthClient`.
 */
class SplatClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    baseUrl: String = System.getProperty("rundum.splatUrl") ?: "https://scans.example",
) {
    val base: String = baseUrl.trimEnd('/')

    suspend fun list(): List<ScanDto> {
        val resp = get("/api/v1/scans")
        return resp.body<ScansResponse>().items
    }

    suspend fun create(draft: NewScanDraft): ScanDto {
        // A null or blank room name is sent as a null title. The two consent flags map onto the
        // field names exactly as CreateReq declares them.
        val body = manaJson.encodeToString(
            CreateReq.serializer(),
            CreateReq(
                title = draft.roomName?.takeIf { it.isNotBlank() },
                kind = draft.kind,
                zeigtErkennbarePersonen = draft.containsPeople,
                dritteEinwilligungDokumentiert = draft.peopleConsent,
            ),
        )
        return postJson("/api/v1/scans", body).body<ScanDto>()
    }

    suspend fun scan(id: String): ScanDto =
        get("/api/v1/scans/$id").body()

    /**
     * Passing null means postJson sets no body and no content type on the POST.
     */
    internal suspend fun viewToken(id: String): ViewTokenDto =
        postJson("/api/v1/scans/$id/view-token", body = null).body()

    suspend fun share(id: String): ScanDto =
        postJson("/api/v1/scans/$id/share", body = null).body()

    suspend fun unshare(id: String): ScanDto {
        // DELETE does not go through a helper, so it calls authed and ensureOk itself before the
        // ScanDto is decoded.
        val resp = http.delete(base + "/api/v1/scans/$id/share") {
            authed(this)
        }
        ensureOk(resp)
        return resp.body()
    }

    /**
     * Deletes the scan on the server.
     */
    suspend fun delete(id: String) {
        val resp = http.delete(base + "/api/v1/scans/$id") {
            authed(this)
        }
        ensureOk(resp)
    }

    /**
     * Fetches the scan's poster image as bytes. Returns null if the server
     * answers 404.
     */
    suspend fun posterBytes(id: String): ByteArray? {
        val resp = http.get(base + "/api/v1/scans/$id/file/poster") {
            authed(this)
        }
        // The 404 check has to come before ensureOk, which would otherwise throw for that status.
        if (resp.status.value == 404) return null
        ensureOk(resp)
        return resp.bodyAsBytes()
    }

    /**
     * Streams the local mp4 to the server in a single PUT. The progress
     * callback fires after each chunk of up to 64 KB.
     */
    suspend fun uploadVideo(
        scanId: String,
        file: File,
        onProgress: (Long, Long) -> Unit,
    ) {
        // The token is read once, before the transfer starts, and is used for the whole upload
        // however long it runs.
        val token = auth.freshAccessToken()
        withContext(Dispatchers.IO) {
            // This length sets the streaming Content-Length and is also the total passed to every
            // progress callback.
            val total = file.length()
            val url = URL(base + "/api/v1/scans/$scanId/video")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "PUT"
                    doOutput = true
                    connectTimeout = 30_000
                    readTimeout = 120_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "video/mp4")
                    // Fixed-length mode streams the body without buffering the whole file in
                    // memory. The bytes written must then add up to exactly total.
                    setFixedLengthStreamingMode(total)
                }
                conn.outputStream.use { out ->
                    FileInputStream(file).use { input ->
                        val buf = ByteArray(64 * 1024)
                        var sent = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            sent += n
                            // sent is cumulative. A 153600-byte file read in full 65536-byte
                            // chunks reports (65536, 153600), then (131072, 153600), then (153600,
                            // 153600).
                            onProgress(sent, total)
                        }
                        out.flush()
                    }
                }
                // Reading responseCode finishes the request and waits for the server's status.
                val code = conn.responseCode
                if (code !in 200..299) {
                    // errorStream can be null, so this falls back to inputStream, and runCatching
                    // absorbs a failure there. If neither stream is available, the body is the
                    // empty string.
                    val errBody = (conn.errorStream ?: runCatching { conn.inputStream }.getOrNull())
                        ?.use { it.readBytes().decodeToString() }.orEmpty()
                    val errCode = parseErrorCode(errBody)
                    throw SplatHttpException(code, errCode, errBody)
                }
            } finally {
                // Runs in finally, so the connection is released even when writing, reading or the
                // status check throws.
                conn.disconnect()
            }
        }
    }

    /**
     * Uploads a zipped photo set in a single streaming PUT; the number of
     * photos goes along as the `count` query parameter. The progress
     * callback fires after each chunk of up to 64 KB.
     */
    suspend fun uploadPhotos(
        scanId: String,
        zipFile: File,
        count: Int,
        onProgress: (Long, Long) -> Unit,
    ) {
        val token = auth.freshAccessToken()
        withContext(Dispatchers.IO) {
            val total = zipFile.length()
            // count goes into the query string as its plain decimal form. Apart from this URL and
            // the zip content type, the flow matches uploadVideo.
            val url = URL(base + "/api/v1/scans/$scanId/photos?count=$count")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "PUT"
                    doOutput = true
                    connectTimeout = 30_000
                    readTimeout = 120_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/zip")
                    setFixedLengthStreamingMode(total)
                }
                conn.outputStream.use { out ->
                    FileInputStream(zipFile).use { input ->
                        val buf = ByteArray(64 * 1024)
                        var sent = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            sent += n
                            onProgress(sent, total)
                        }
                        out.flush()
                    }
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    val errBody = (conn.errorStream ?: runCatching { conn.inputStream }.getOrNull())
                        ?.use { it.readBytes().decodeToString() }.orEmpty()
                    val errCode = parseErrorCode(errBody)
                    throw SplatHttpException(code, errCode, errBody)
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private suspend fun authed(builder: HttpRequestBuilder) {
        // Runs inside each request builder, so every Ktor call asks AuthClient for a token when it
        // is built.
        builder.header(HttpHeaders.Authorization, "Bearer ${auth.freshAccessToken()}")
    }

    private suspend fun get(path: String): HttpResponse {
        val resp = http.get(base + path) {
            // Only GET requests declare that they accept JSON; postJson and the DELETE calls send
            // no Accept header.
            header(HttpHeaders.Accept, "application/json")
            authed(this)
        }
        ensureOk(resp)
        return resp
    }

    private suspend fun postJson(path: String, body: String?): HttpResponse {
        val resp = http.post(base + path) {
            authed(this)
            if (body != null) {
                // The caller has already encoded the JSON, so the string is sent verbatim and
                // labelled application/json.
                setBody(TextContent(body, ContentType.Application.Json))
            }
        }
        ensureOk(resp)
        return resp
    }

    private suspend fun ensureOk(resp: HttpResponse) {
        if (resp.status.value !in 200..299) {
            // The body is read as text before throwing so the exception keeps the server's message
            // as well as the decoded code.
            val text = resp.bodyAsText()
            throw SplatHttpException(resp.status.value, parseErrorCode(text), text)
        }
    }

    private fun parseErrorCode(body: String): String? = try {
        // For {"error":"quota"} this returns "quota". A missing key gives null through the safe
        // calls. A non-JSON body, a top-level value that is not an object, or an "error" that is
        // not a primitive throws, and the catch turns that into null.
        manaJson.decodeFromString(JsonObject.serializer(), body)["error"]
            ?.jsonPrimitive
            ?.content
    } catch (_: Throwable) {
        null
    }

    /**
     * Serialized through its generated serializer in create; the property names become the JSON
     * keys unchanged.
     */
    @Serializable
    private data class CreateReq(
        val title: String?,
        val kind: String,
        val zeigtErkennbarePersonen: Boolean,
        val dritteEinwilligungDokumentiert: Boolean,
    )
}

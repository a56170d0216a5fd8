// Small working replacement of the scan server that SplatClient talks to: scans per account (the
// Bearer token is checked against the auth stand-in), share and view tokens, poster, and the video
// and photo-zip uploads with their checks. The GPU processing is a renderer and only a plain
// stand-in here: an uploaded scan moves one step each time it is asked for.
package ev.mana.stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ScanServerStandIn(private val auth: ManaAuthStandIn) : StubServer() {
    class Scan(val id: String, val owner: String, val title: String?, val kind: String, val people: Boolean, val consent: Boolean) {
        var status = "created"
        var stage: String? = null
        var progress = 0.0
        var hasPreview = false
        var hasFinal = false
        var hasPoster = false
        var previewReadyAt: String? = null
        var completedAt: String? = null
        var shareToken: String? = null
        var sharedAt: String? = null
        var videoDeleted = false
        var upload: String? = null
        /** The `count` the photo upload named, and the photos its zip held. */
        var photoCount = 0
        var zipEntries = 0
        val createdAt: String = Instant.now().toString()
        var updatedAt: String = createdAt
    }

    val scans = ConcurrentHashMap<String, Scan>()
    @Volatile var maxUploadBytes = 95L * 1024 * 1024
    @Volatile var maxActive = 3

    override fun handle(ex: HttpExchange) {
        val owner = auth.emailFor(ex.bearer()) ?: return ex.reply(401, error("unauthorized"))
        val parts = ex.requestURI.path.removePrefix("/api/v1/scans").split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty()) {
            return when (ex.requestMethod) {
                "GET" -> ex.reply(200, buildJsonObject {
                    put("items", buildJsonArray {
                        scans.values.filter { it.owner == owner }.sortedByDescending { it.createdAt }
                            .forEach { add(json(it)); advance(it) }
                    })
                })
                "POST" -> create(ex, owner)
                else -> ex.reply(405, error("method_not_allowed"))
            }
        }
        val scan = scans[parts[0]]?.takeIf { it.owner == owner } ?: return ex.reply(404, error("not_found"))
        when ("${ex.requestMethod} ${parts.drop(1).joinToString("/")}") {
            "GET " -> {
                ex.reply(200, json(scan))
                advance(scan)
            }
            "DELETE " -> {
                scans.remove(scan.id)
                ex.reply(204)
            }
            "POST share" -> {
                scan.shareToken = scan.shareToken ?: UUID.randomUUID().toString().take(12)
                scan.sharedAt = Instant.now().toString()
                ex.reply(200, json(scan))
            }
            "DELETE share" -> {
                scan.shareToken = null
                scan.sharedAt = null
                ex.reply(200, json(scan))
            }
            "POST view-token" -> if (!scan.hasPreview && !scan.hasFinal) {
                ex.reply(409, error("not_ready"))
            } else {
                val token = UUID.randomUUID().toString()
                val file = if (scan.hasFinal) "final" else "preview"
                ex.reply(200, buildJsonObject {
                    put("token", token)
                    put("path", "/api/v1/scans/${scan.id}/file/$file.splat?vt=$token")
                    put("ttlSeconds", 600)
                })
            }
            "GET file/poster" -> if (scan.hasPoster) {
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.reply(200, poster())
            } else {
                ex.reply(404, error("not_found"))
            }
            "PUT video" -> upload(ex, scan, "video", listOf("video/mp4", "video/quicktime")) { true }
            "PUT photos" -> upload(ex, scan, "photos", listOf("application/zip")) { bytes ->
                val count = ex.requestURI.query.orEmpty().split('&')
                    .firstOrNull { it.startsWith("count=") }?.removePrefix("count=")?.toIntOrNull() ?: 0
                val entries = ZipInputStream(bytes.inputStream()).use { zip ->
                    generateSequence { zip.nextEntry }.count { !it.isDirectory }
                }
                when {
                    minOf(count, entries) < 12 -> false.also { ex.reply(400, error("too_few_photos")) }
                    count > 200 || entries > 200 -> false.also { ex.reply(400, error("too_many_photos")) }
                    else -> true.also {
                        scan.photoCount = count
                        scan.zipEntries = entries
                    }
                }
            }
            else -> ex.reply(404, error("not_found"))
        }
    }

    private fun create(ex: HttpExchange, owner: String) {
        if (scans.values.count { it.owner == owner && it.status in ACTIVE } >= maxActive) {
            return ex.reply(429, error("limit_active"))
        }
        val body = ex.jsonBody()
        val scan = Scan(
            id = UUID.randomUUID().toString(),
            owner = owner,
            title = body.string("title"),
            kind = body.string("kind") ?: "object",
            people = body["zeigtErkennbarePersonen"]?.jsonPrimitive?.booleanOrNull ?: false,
            consent = body["dritteEinwilligungDokumentiert"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
        scans[scan.id] = scan
        ex.reply(201, json(scan))
    }

    /** The checks every upload shares; [accept] checks the body itself and answers when it refuses. */
    private fun upload(ex: HttpExchange, scan: Scan, kind: String, types: List<String>, accept: (ByteArray) -> Boolean) {
        val length = ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
        val type = ex.requestHeaders.getFirst("Content-Type")?.substringBefore(';')?.trim()
        when {
            type !in types -> ex.reply(415, error("unsupported_media_type"))
            length == null -> ex.reply(411, error("content_length_required"))
            length > maxUploadBytes -> ex.reply(413, error("too_large"))
            scan.status != "created" -> ex.reply(409, error("already_uploaded"))
            else -> {
                if (!accept(ex.requestBody.readBytes())) return
                scan.upload = kind
                scan.status = "queued"
                scan.updatedAt = Instant.now().toString()
                ex.reply(200, json(scan))
            }
        }
    }

    /** One step of the processing stand-in: queued, each stage (preview after preview_upload), done. */
    private fun advance(scan: Scan): Scan {
        val now = Instant.now().toString()
        when (scan.status) {
            "queued" -> {
                scan.status = "processing"
                scan.stage = STAGES.first()
            }
            "processing" -> {
                val next = STAGES.indexOf(scan.stage) + 1
                if (scan.stage == "preview_upload") {
                    scan.hasPreview = true
                    scan.previewReadyAt = now
                }
                if (next < STAGES.size) {
                    scan.stage = STAGES[next]
                    scan.progress = next * 100.0 / STAGES.size
                } else {
                    scan.status = "done"
                    scan.stage = null
                    scan.progress = 100.0
                    scan.hasFinal = true
                    scan.hasPoster = true
                    scan.completedAt = now
                    scan.videoDeleted = scan.upload == "video"
                }
            }
            else -> return scan
        }
        scan.updatedAt = now
        return scan
    }

    private fun json(s: Scan): JsonObject = buildJsonObject {
        put("id", s.id)
        put("title", s.title)
        put("kind", s.kind)
        put("status", s.status)
        put("stage", s.stage)
        put("progress", s.progress)
        put("hasPreview", s.hasPreview)
        put("hasFinal", s.hasFinal)
        put("hasPoster", s.hasPoster)
        put("previewReadyAt", s.previewReadyAt)
        put("completedAt", s.completedAt)
        put("shareToken", s.shareToken)
        put("sharedAt", s.sharedAt)
        put("videoDeleted", s.videoDeleted)
        put("zeigtErkennbarePersonen", s.people)
        put("dritteEinwilligungDokumentiert", s.consent)
        put("createdAt", s.createdAt)
        put("updatedAt", s.updatedAt)
    }

    /** The rendered scene's poster: a plain placeholder picture. */
    private fun poster(): ByteArray {
        val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0x5B, 0x4C, 0xF0)
            fillRect(0, 0, 160, 90)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun error(code: String) = buildJsonObject { put("error", code) }

    private companion object {
        val ACTIVE = setOf("queued", "processing")
        val STAGES = listOf("download", "extract", "sfm", "train_preview", "preview_upload", "train_final", "compress")
    }
}

package ev.mana.rundum.android.data

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-memory Poster-Cache: lädt die Bytes einmal per [SplatClient] und dekodiert sie als [ImageBitmap].
 * Scans ohne Poster werden gemerkt, damit sie nicht erneut angefragt werden.
 */
internal class PosterCache(private val client: SplatClient) {
    /**
     * Only successfully decoded bitmaps are stored. Two concurrent misses for one id may both
     * fetch, and the later put wins.
     */
    private val cache = ConcurrentHashMap<String, ImageBitmap>()
    private val missing = ConcurrentHashMap.newKeySet<String>()

    suspend fun poster(scanId: String): ImageBitmap? {
        cache[scanId]?.let { return it }
        if (scanId in missing) return null
        return withContext(Dispatchers.IO) {
            // Any exception from fetching or decoding yields null without marking the id missing,
            // so the next call retries.
            runCatching {
                val bytes = client.posterBytes(scanId)
                if (bytes == null) {
                    missing.add(scanId)
                    null
                } else {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()?.also {
                        cache[scanId] = it
                    }
                }
            }.getOrNull()
        }
    }

    /** Vergisst, dass für [scanId] kein Poster da war, damit es erneut geladen wird. */
    fun invalidateMissing(scanId: String) {
        missing.remove(scanId)
    }
}

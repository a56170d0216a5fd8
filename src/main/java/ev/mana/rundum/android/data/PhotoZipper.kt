package ev.mana.rundum.android.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Packs picked photos into one zip in the cache, for the photo upload. */
object PhotoZipper {
    /** The zip and the number of photos that went in. */
    class Result(val zip: File, val count: Int)

    /**
     * Reads each URI through the content resolver into the zip; one that can't be opened is
     * left out. [onProgress] gets (done, total) after each photo.
     */
    fun zip(context: Context, uris: List<Uri>, onProgress: (Int, Int) -> Unit): Result {
        val dir = File(context.cacheDir, "photo-zips").apply { mkdirs() }
        val zip = File(dir, "photos-${System.currentTimeMillis()}.zip")
        var count = 0
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            uris.forEachIndexed { i, uri ->
                runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { input ->
                    count++
                    out.putNextEntry(ZipEntry("photo_%03d.jpg".format(count)))
                    input.copyTo(out)
                    out.closeEntry()
                }
                onProgress(i + 1, uris.size)
            }
        }
        return Result(zip, count)
    }
}

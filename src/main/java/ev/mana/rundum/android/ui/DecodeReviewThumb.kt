package ev.mana.rundum.android.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Decode a small, downsampled thumbnail for the review pane.
 * Returns null if the file cannot be decoded.
 */
internal suspend fun decodeReviewThumb(file: File): ImageBitmap? = runCatching {
    // inSampleSize 8 keeps one pixel in eight per side, so a 4000×3000 image decodes to 500×375.
    val bounds = BitmapFactory.Options().apply { inSampleSize = 8 }
    BitmapFactory.decodeFile(file.absolutePath, bounds)?.asImageBitmap()
}.getOrNull()

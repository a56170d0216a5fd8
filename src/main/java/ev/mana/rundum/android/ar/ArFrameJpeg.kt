package ev.mana.rundum.android.ar

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream

/** Turns an ARCore camera image into a JPEG. */
object ArFrameJpeg {
    /** The YUV_420_888 [image] as JPEG of [quality] (0..100), or null for any other format. */
    fun encode(image: Image, quality: Int): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888) return null
        val width = image.width
        val height = image.height
        // NV21: the full Y plane, then V and U interleaved at half resolution.
        val nv21 = ByteArray(width * height * 3 / 2)
        val (yPlane, uPlane, vPlane) = image.planes
        var pos = 0
        for (row in 0 until height) {
            val buffer = yPlane.buffer
            buffer.position(row * yPlane.rowStride)
            buffer.get(nv21, pos, width)
            pos += width
        }
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                val vIndex = row * vPlane.rowStride + col * vPlane.pixelStride
                val uIndex = row * uPlane.rowStride + col * uPlane.pixelStride
                nv21[pos++] = vPlane.buffer.get(vIndex)
                nv21[pos++] = uPlane.buffer.get(uIndex)
            }
        }
        val out = ByteArrayOutputStream()
        if (!YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), quality, out)) {
            return null
        }
        return out.toByteArray()
    }
}

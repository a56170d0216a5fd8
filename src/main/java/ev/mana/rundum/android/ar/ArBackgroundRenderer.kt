/*
 * Renders the ARCore camera feed as a background by sampling an external OES texture across a quad
 * that covers the whole viewport. createOnGlThread must run first, on the GL thread: it creates
 * the texture ARCore writes into and builds the two-shader program, and draw binds both on every
 * frame. The quad's screen corners never move; only its texture coordinates are rewritten from the
 * frame when the display geometry changes, so rotation and aspect are handled by where the image
 * is sampled. Depth testing and depth writes are off while drawing, so the background cannot hide
 * anything drawn after it.
 */
package ev.mana.rundum.android.ar

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** Draws the ARCore camera image (an external OES texture) on a full-screen quad. */
class ArBackgroundRenderer {
    /** The texture ARCore writes the camera image into; valid after [createOnGlThread]. */
    var textureId = -1
        private set

    private var program = 0
    private var positionAttrib = 0
    private var texCoordAttrib = 0
    /**
     * Corners in normalized device coordinates in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right, so two triangles span the whole viewport.
     */
    private val quadCoords = floatBuffer(floatArrayOf(-1f, -1f, +1f, -1f, -1f, +1f, +1f, +1f))
    /**
     * Starts as eight zeros and is only filled by transformCoordinates2d in draw, once a frame
     * reports changed display geometry.
     */
    private val quadTexCoords = floatBuffer(FloatArray(8))

    /** Creates the texture and the shader program; call on the GL thread. */
    fun createOnGlThread() {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // The camera image arrives as an external image, so the texture is bound to the OES target
        // rather than GL_TEXTURE_2D, matching samplerExternalOES in the fragment shader.
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, textureId)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        // Looked up by name after linking, so these names must match the attributes declared in
        // VERTEX_SHADER.
        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
        texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
    }

    /** Draws [frame]'s camera image, fitted to the display geometry the session was given. */
    fun draw(frame: Frame) {
        if (frame.hasDisplayGeometryChanged()) {
            // Both buffers are rewound so the transform reads the four input points and writes the
            // four output points from the start.
            quadCoords.position(0)
            quadTexCoords.position(0)
            // Gives each quad corner the texture coordinate the camera image shows there for the
            // current rotation and aspect.
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quadCoords,
                Coordinates2d.TEXTURE_NORMALIZED, quadTexCoords,
            )
        }
        // Before the first frame has a timestamp the texture holds nothing to show.
        if (frame.timestamp == 0L) return
        // Both depth settings are switched back on at the end of draw.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUseProgram(program)
        // glVertexAttribPointer reads a client buffer from its current position, so the buffers
        // are rewound again before each draw.
        quadCoords.position(0)
        quadTexCoords.position(0)
        // Two floats per vertex; stride 0 means tightly packed.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quadCoords)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private fun shader(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    private companion object {
        const val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
        """
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, v_TexCoord);
            }
        """

        /**
         * A direct buffer in native byte order, 4 bytes per float, so GL can read the values from
         * native memory; position 0 makes reads start at the first value.
         */
        fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}

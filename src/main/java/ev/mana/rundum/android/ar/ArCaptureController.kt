package ev.mana.rundum.android.ar

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Renders the ARCore camera feed, tracks the device pose and auto-captures
 * JPEG frames as the user moves around an object/scene.
 *
 * Capture can fire two ways:
 *   • manual [manualCapture] (the button), and/or
 *   • [autoCapture] — every ~13° of heading change or ~0.2 m of movement.
 *
 * In object mode we also track which viewing *segment* (30° azimuth × polar
 * band) has been covered.
 */
class ArCaptureController(
    private val context: Context,
    private val objectMode: Boolean,
) {
    /** Number of segments the azimuth ring is split into. */
    val segments = 12
    /** Polar bands: 0 = bottom dome, 1 = equator ring, 2 = top dome. */
    val bands = 3
    val target = 30
    /**
     * canFinish turns true at this many photos.
     */
    val minimum = 12

    private val background = ArBackgroundRenderer()
    private var session: Session? = null
    private var glView: GLSurfaceView? = null

    /** Number of photos captured so far. */
    var count by mutableIntStateOf(0)
        private set

    /** Tracking/quality hint for the user (null = good). */
    var hint: String? by mutableStateOf(null)
        private set

    /** Whether we currently have stable tracking + enough light. */
    var captureOk: Boolean by mutableStateOf(false)
        private set

    /** Auto-capture: fire a shot when the pose changes enough. */
    var autoCapture: Boolean by mutableStateOf(false)

    /** Cells of the object viewing grid that have been covered (object mode). */
    var coveredCells: Set<Int> by mutableStateOf(emptySet())
        private set

    /** True when at least [minimum] shots exist. */
    val canFinish: Boolean get() = count >= minimum

    /** Current polar band of the camera. */
    var currentBand by mutableIntStateOf(1)
        private set

    /** Last posted heading in degrees. */
    var currentHeading by mutableDoubleStateOf(0.0)
        private set

    /**
     * Each controller writes into its own timestamped directory, so photos from separate scans
     * never mix.
     */
    private val outputDir = File(context.cacheDir, "ar-scans/${System.currentTimeMillis()}").apply {
        mkdirs()
    }
    private var captured = 0
    private var lastCaptureTime = 0L
    private var lastHeading: Double? = null
    private var lastPosition: FloatArray? = null
    private var pendingManual = false
    private val covered = HashSet<Int>()
    private var lastPostedBand = 1
    private var lastPostedHeading = -999.0
    private var viewportWidth = 0
    private var viewportHeight = 0

    fun isObjectMode(): Boolean = objectMode

    fun createGlView(): GLSurfaceView {
        val view = GLSurfaceView(context)
        // Keeping the EGL context across pause preserves the camera texture created in
        // onSurfaceCreated where the device allows it.
        view.preserveEGLContextOnPause = true
        view.setEGLContextClientVersion(2)
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        view.setRenderer(Renderer())
        view.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        glView = view
        return view
    }

    @Throws(
        UnavailableApkTooOldException::class,
        UnavailableArcoreNotInstalledException::class,
        UnavailableDeviceNotCompatibleException::class,
        UnavailableSdkTooOldException::class,
    )
    fun createSession() {
        // Repeated calls keep the first session and its configuration.
        if (session != null) return
        val s = Session(context)
        val config = Config(s)
        config.focusMode = Config.FocusMode.AUTO
        config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        config.lightEstimationMode = Config.LightEstimationMode.DISABLED
        config.depthMode = Config.DepthMode.DISABLED
        s.configure(config)
        session = s
    }

    fun resume() {
        // A resume failure shows as the hint until tracking answers again; the GL view resumes
        // regardless.
        runCatching { session?.resume() }.onFailure { hint = "Kamera nicht verfügbar." }
        glView?.onResume()
    }

    /**
     * Rendering stops before the session pauses, so onDrawFrame does not call update on a paused
     * session.
     */
    fun pause() {
        glView?.onPause()
        runCatching { session?.pause() }
    }

    fun manualCapture() {
        pendingManual = true
    }

    /** Captured JPEG files for the current session, sorted by name. */
    fun photoFiles(): List<File> =
        outputDir.listFiles { file ->
            file.name.startsWith("img_") && file.name.endsWith(".jpg")
        }?.sortedBy { it.name }.orEmpty()

    /** Discard all captured photos (cancel). */
    fun cleanup() {
        outputDir.deleteRecursively()
    }

    /** Remove a subset of files. */
    fun deleteFiles(files: Collection<File>) {
        files.forEach { runCatching { it.delete() } }
    }

    fun close() {
        runCatching { session?.close() }
        session = null
    }

    // ── GL rendering ──────────────────────────────────────────────────────

    private inner class Renderer : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            background.createOnGlThread()
            session?.setCameraTextureName(background.textureId)
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            viewportWidth = width
            viewportHeight = height
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            val s = session ?: return
            if (viewportWidth > 0 && viewportHeight > 0) {
                s.setDisplayGeometry(Surface.ROTATION_0, viewportWidth, viewportHeight)
            }
            // The texture name is re-set every frame before update, so update always targets the
            // texture current on this GL context.
            s.setCameraTextureName(background.textureId)
            // A failed update skips this frame, leaving only the cleared screen.
            val frame: Frame = try {
                s.update()
            } catch (e: Exception) {
                return
            }
            background.draw(frame)

            val camera = frame.camera
            evaluateTracking(camera.trackingState, camera.trackingFailureReason)
            val tracking = camera.trackingState == TrackingState.TRACKING

            // Track azimuth + band so the UI can highlight the current viewing
            // position, independent of whether an auto-capture fires. Only post to
            // the UI thread when something actually changed to avoid flooding the
            // main queue.
            if (tracking && objectMode) {
                val head = headingFromPose(camera.pose)
                val band = bandFromPose(camera.pose)
                // Headings are re-posted once they move by 2° or more, or when the band changes.
                // This keeps the UI queue light while the marker still follows the camera.
                if (band != lastPostedBand || angularDistanceDeg(head, lastPostedHeading) >= 2.0) {
                    lastPostedBand = band
                    lastPostedHeading = head
                    glView?.post {
                        currentBand = band
                        currentHeading = head
                    }
                }
            }

            val isManual = pendingManual
            val now = System.currentTimeMillis()
            if (!isManual) {
                // Only auto-captures are gated. A pending manual shot skips tracking, autoCapture,
                // the 120-photo cap and the 600 ms spacing.
                if (!tracking || !autoCapture || captured >= 120) return
                if (now - lastCaptureTime < 600) return
                val heading = headingFromPose(camera.pose)
                val pos = camera.pose.translation
                // The first shot always fires; afterwards the heading or the position must have changed enough.
                val last = lastHeading
                // The first shot always fires. After that, a heading change under 13° still fires
                // if the camera has moved at least 0.2 m since the last shot. lastHeading and
                // lastPosition are always set together, so a missing position here just skips the
                // frame.
                if (last != null && !(angularDistanceDeg(heading, last) >= 13.0)) {
                    val prev = lastPosition ?: return
                    if (!(distance(pos, prev) >= 0.2f)) return
                }
            }
            try {
                val image = frame.acquireCameraImage()
                val jpeg = try {
                    ArFrameJpeg.encode(image, 90)
                } finally {
                    // The camera image is released even when encoding throws.
                    image.close()
                }
                if (jpeg != null) {
                    val next = captured + 1
                    // The four-digit zero padding keeps name order equal to capture order in
                    // photoFiles, up to 9999 shots.
                    val outFile = File(outputDir, "img_%04d.jpg".format(next))
                    outFile.writeBytes(jpeg)
                    // The counter advances only after the write succeeds, so a failed write reuses
                    // the same file number.
                    captured = next
                    lastCaptureTime = now
                    // The manual request is cleared only after a file was written. If encoding
                    // returns null or anything throws, the same request is retried on the next
                    // frame.
                    if (isManual) pendingManual = false

                    var coveredCell = -1
                    // The motion baseline and coverage update only while tracking. A manual shot
                    // taken without tracking moves neither and marks no cell.
                    if (tracking) {
                        val heading = headingFromPose(camera.pose)
                        lastHeading = heading
                        lastPosition = camera.pose.translation.copyOf()
                        if (objectMode) {
                            val seg = segmentFor(heading)
                            val band = bandFromPose(camera.pose)
                            // Cells run 0..35, band-major. For example, band 2 at heading 95°
                            // gives segment 3 and cell 2 * 12 + 3 = 27.
                            coveredCell = band * segments + seg
                            covered.add(coveredCell)
                        }
                    }
                    // The set is copied on the GL thread, which keeps changing covered; the post
                    // only hands the copy to the UI thread.
                    val snapshot = covered.toSet()
                    glView?.post {
                        count = next
                        lastError = null
                        if (coveredCell >= 0) coveredCells = snapshot
                    }
                }
            } catch (t: Throwable) {
                // Never let an AR capture take down ARCore / the GL loop on one bad frame.
                // Surface the error to the UI so the user can see what's wrong.
                Log.w(TAG, "AR-Capture übersprungen (kein Crash)", t)
                // The message is capped at 140 characters to keep the UI text short.
                val msg = "${t.javaClass.simpleName}: ${t.message.orEmpty()}".take(140)
                glView?.post { lastError = msg }
            }
        }
    }

    /** Diagnostic from an AR-capture attempt (null = no error yet). */
    var lastError: String? by mutableStateOf(null)
        private set

    /**
     * Translate ARCore TrackingState + failure reason into a short user hint.
     */
    private fun evaluateTracking(state: TrackingState, reason: TrackingFailureReason?) {
        val (ok, message) = when (state) {
            TrackingState.TRACKING -> true to null
            TrackingState.PAUSED -> when (reason) {
                TrackingFailureReason.EXCESSIVE_MOTION -> false to "Langsamer bewegen."
                TrackingFailureReason.INSUFFICIENT_FEATURES -> false to "Mehr Licht / mehr Struktur im Bild."
                TrackingFailureReason.INSUFFICIENT_LIGHT -> false to "Zu dunkel — mehr Licht."
                TrackingFailureReason.CAMERA_UNAVAILABLE -> false to "Kamera nicht verfügbar."
                else -> false to "Tracking startet …"
            }
            else -> false to "Tracking startet …"
        }
        // This compares against UI-thread state that a pending post may not have applied yet, so a
        // change can be posted more than once.
        if (ok != captureOk || message != hint) {
            glView?.post {
                captureOk = ok
                hint = message
            }
        }
    }

    companion object {
        private const val ROTATION_PORTRAIT = 90
        private const val TAG = "ArCaptureController"

        /** Heading (azimuth around the world up axis, −180..180 → 0..360) from pose. */
        fun headingFromPose(pose: Pose): Double {
            val forward = pose.transformPoint(floatArrayOf(0f, 0f, -1f))
            val t = pose.translation
            val dx = (forward[0] - t[0]).toDouble()   // +x right
            val dz = (forward[2] - t[2]).toDouble()   // -z forward
            // Heading 0° looks along −z and 90° looks toward +x. A forward direction of (1, 0, 0)
            // gives atan2(1, 0) = 90°.
            var deg = Math.atan2(dx, -dz) * 180.0 / Math.PI
            if (deg < 0) deg += 360.0
            return deg
        }

        /**
         * Viewing segment (0..segments−1) of the current heading (`floor(deg / 30)`).
         */
        fun segmentFor(headingDeg: Double): Int =
            (headingDeg / 30.0).toInt().coerceIn(0, 11)

        /**
         * Polar band from camera pitch: 0 = bottom dome, 1 = equator ring, 2 = top
         * dome (equator ±12° threshold).
         */
        fun bandFromPose(pose: Pose): Int {
            val fwd = pose.transformPoint(floatArrayOf(0f, 0f, -1f))
            val t = pose.translation
            val dx = (fwd[0] - t[0]).toDouble()
            val dy = (fwd[1] - t[1]).toDouble()
            val dz = (fwd[2] - t[2]).toDouble()
            val norm = Math.sqrt(dx * dx + dy * dy + dz * dz)
            // With a zero-length direction, pitch is undefined and the equator band is used.
            if (norm < 1e-6) return 1
            // Rounding can push the ratio slightly past ±1, which would make asin return NaN.
            val pitch = Math.asin((dy / norm).coerceIn(-1.0, 1.0)) * 180.0 / Math.PI
            return when {
                pitch > 12 -> 2
                pitch < -12 -> 0
                else -> 1
            }
        }

        /** |a − b| on the circle, in degrees (0..180). */
        fun angularDistanceDeg(a: Double, b: Double): Double {
            // For example, 350° and 10° give |340| = 340, folded to 20.
            val diff = Math.abs(a - b) % 360.0
            return if (diff > 180.0) 360.0 - diff else diff
        }

        private fun distance(a: FloatArray, b: FloatArray): Float {
            val dx = a[0] - b[0]
            val dy = a[1] - b[1]
            val dz = a[2] - b[2]
            return Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        }
    }
}

package ev.mana.rundum.android.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Leaving the capture screen stops an in-flight recording, unbinds CameraX, and
 * discards the unsent file — unless an upload is in progress.
 */
internal class RecordingDisposer(
    private val activeRecording: Array<Recording?>,
    private val recordedFile: Array<File?>,
    private val phase: MutableState<CapturePhase>,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        activeRecording[0]?.let {
            // Switching to Idle before stopping means the check below sees a non-Uploading phase,
            // so an interrupted recording is always deleted.
            phase.value = CapturePhase.Idle
            it.stop()
        }
        // Skipped while no camera provider has been obtained.
        cameraProvider.value?.unbindAll()
        // An upload in progress still needs the file, so it is kept.
        if (phase.value !is CapturePhase.Uploading) recordedFile[0]?.delete()
    }
}

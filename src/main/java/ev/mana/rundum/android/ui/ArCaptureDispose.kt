/*
 * Tears down AR capture when its Compose effect is disposed: the screen may sleep again, and the
 * controller is paused before it is closed. Leftover capture data is cleared only when the shared
 * phase is not Uploading.
 */
package ev.mana.rundum.android.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.ar.ArCaptureController
import java.io.File

internal class ArCaptureDispose(
    private val view: View,
    private val controller: ArCaptureController,
    private val files: Array<File?>,
    private val phase: MutableState<ArPhase>,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        controller.pause()
        controller.close()
        // Keep the zip and capture files while an upload is still running.
        if (phase.value !is ArPhase.Uploading) {
            // Only the first slot is deleted, and the safe call skips it when it is null.
            files[0]?.delete()
        }
        if (phase.value !is ArPhase.Uploading) {
            controller.cleanup()
        }
    }
}

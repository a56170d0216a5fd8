package ev.mana.rundum.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.ar.ArCaptureController
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.di.AppContainer
import java.io.File

/**
 * Forwards every argument unchanged and in the same order to arGuidedCaptureScreenUpload. Being
 * suspend, it can only be called from a coroutine.
 */
private suspend fun uploadScanZip(
    files: Array<File?>,
    counts: IntArray,
    scanIds: Array<String?>,
    container: AppContainer,
    draft: NewScanDraft,
    controller: ArCaptureController,
    onUploaded: (String) -> Unit,
    keepFiles: MutableState<List<File>>,
    phase: MutableState<ArPhase>,
    context: Context,
): Unit = arGuidedCaptureScreenUpload(
    files, counts, scanIds, container, draft, controller, onUploaded, keepFiles, phase, context,
)

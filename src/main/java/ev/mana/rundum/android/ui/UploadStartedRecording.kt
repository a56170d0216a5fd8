/*
 * Calls captureScreenUpload with the same arguments as uploadFinishedRecording, so both entry
 * points share one upload path and write each reported CapturePhase into phase.
 */
package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.di.AppContainer
import java.io.File

internal suspend fun uploadStartedRecording(
    recordedFile: Array<File?>,
    createdScanId: Array<String?>,
    container: AppContainer,
    draft: NewScanDraft,
    onUploaded: (String) -> Unit,
    phase: MutableState<CapturePhase>,
) = captureScreenUpload(recordedFile, createdScanId, container, draft, onUploaded) { phase.value = it }

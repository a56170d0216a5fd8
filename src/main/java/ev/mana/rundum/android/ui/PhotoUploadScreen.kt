package ev.mana.rundum.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.data.PhotoZipper
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.di.AppContainer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Zips the picked photos, creates the scan and uploads the zip to it.
 *
 * Shown for the whole duration of the zip + upload. The screen is kept
 * on while this runs.
 */
@Composable
fun PhotoUploadScreen(
    container: AppContainer,
    onClose: () -> Unit,
    onUploaded: (scanId: String) -> Unit,
) {
    // Remembered, so the screen keeps what it started with once its upload has cleared them.
    val draft = remember { container.pendingDraft }
    val uris = remember { container.pendingPhotoUris }
    // Bail out when there is nothing to upload. onClose runs inside LaunchedEffect because a side
    // effect must not run during composition. The return comes before the upload's state is
    // remembered.
    if (draft == null || uris.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    var phase by remember { mutableStateOf<PhotoPhase>(PhotoPhase.Zipping(0, uris.size)) }
    // Kept across retries so a retry neither builds the zip again nor
    // creates the scan a second time.
    val createdScanId = remember { arrayOfNulls<String>(1) }
    // Plain arrays serve as mutable holders. Writing to them never triggers recomposition, and
    // remember keeps them alive across retries while the screen stays.
    val zipFile = remember { arrayOfNulls<File>(1) }
    // The count reported by the zipper, not uris.size. It is sent along with the upload.
    val zipCount = remember { intArrayOf(0) }

    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            // Leaving the screen → don't keep the zip temp file.
            zipFile[0]?.delete()
        }
    }

    // Start once on first composition; the error state can run it again.
    LaunchedEffect(Unit) {
        runPhotoUpload(
            zipFile = zipFile,
            uris = uris,
            zipCount = zipCount,
            createdScanId = createdScanId,
            container = container,
            draft = draft,
            onUploaded = onUploaded,
            setPhase = { phase = it },
            context = context,
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            when (val p = phase) {
                is PhotoPhase.Zipping -> {
                    Icon(
                        Icons.Filled.ViewInAr,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(
                        "Fotos werden vorbereitet … ${p.done}/${p.total}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = {
                            if (p.total > 0) p.done.toFloat() / p.total else 0f
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Bildschirm bleibt an — bitte die App offen lassen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                is PhotoPhase.Uploading -> {
                    Icon(
                        Icons.Filled.ViewInAr,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(20.dp))
                    // Long integer math that rounds down, for example 3,500,000 of 10,000,000
                    // bytes gives 35.
                    val percent = if (p.total > 0L) (p.sent * 100 / p.total).toInt() else 0
                    Text("Fotos werden hochgeladen … $percent %", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = {
                            if (p.total > 0L) p.sent.toFloat() / p.total else 0f
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Bildschirm bleibt an — bitte die App offen lassen, bis der Upload fertig ist.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                is PhotoPhase.Failed -> {
                    Text(p.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = {
                            // Retry runs the same work as the
                            // LaunchedEffect above.
                            scope.launch {
                                runPhotoUpload(
                                    zipFile, uris, zipCount, createdScanId, container, draft, onUploaded,
                                    { phase = it }, context,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Erneut versuchen") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                        Text("Schließen")
                    }
                }
            }
        }
    }
}

/**
 * The actual work, in a function, so it can be used both from the
 * initial LaunchedEffect and from the "Retry" button. The holders passed
 * in survive between runs.
 */
private suspend fun runPhotoUpload(
    zipFile: Array<File?>,
    uris: List<Uri>,
    zipCount: IntArray,
    createdScanId: Array<String?>,
    container: AppContainer,
    draft: NewScanDraft,
    onUploaded: (scanId: String) -> Unit,
    setPhase: (PhotoPhase) -> Unit,
    context: Context,
) {
    try {
        // Build the zip only if an earlier run hasn't already.
        if (zipFile[0] == null) {
            // Reset on a retry too, so the Failed message is replaced before zipping starts again.
            setPhase(PhotoPhase.Zipping(0, uris.size))
            // Zipping runs off the main thread. Progress is pushed through setPhase for each
            // photo. The zip is held at once, so leaving the screen meanwhile still deletes it.
            val result = withContext(Dispatchers.Default) {
                PhotoZipper.zip(context, uris) { done, total ->
                    setPhase(PhotoPhase.Zipping(done, total))
                }.also { zipFile[0] = it.zip }
            }
            zipCount[0] = result.count
        }
        // Non-null here because either the branch above just set it or an earlier run did.
        val file = zipFile[0]!!
        val count = zipCount[0]

        var scanId = createdScanId[0]
        if (scanId == null) {
            scanId = container.splat.create(draft).id
            // Stored right after creation, so an upload failure that follows never creates a
            // second scan on retry.
            createdScanId[0] = scanId
        }

        // The file length is the first total. The callback may report its own totals afterwards.
        setPhase(PhotoPhase.Uploading(0, file.length()))
        try {
            // If the upload succeeds, or fails with already_uploaded, control falls through to the
            // cleanup below. Any other HTTP error goes to the outer handler.
            container.splat.uploadPhotos(scanId, file, count) { sent, total ->
                setPhase(PhotoPhase.Uploading(sent, total))
            }
        } catch (e: SplatHttpException) {
            // The photos are already on the backend → that's success,
            // not an error.
            if (e.code != "already_uploaded") throw e
        }

        // Success → the zip is no longer needed.
        file.delete()
        // Cleared so onDispose does not try to delete the file again.
        zipFile[0] = null

        // Pending input is cleared before onUploaded. If this screen is composed again, it closes
        // itself instead of uploading twice.
        container.pendingDraft = null
        container.pendingPhotoUris = emptyList()
        onUploaded(scanId)
    } catch (e: SplatHttpException) {
        // This also receives HTTP errors rethrown by the inner catch.
        setPhase(PhotoPhase.Failed(e.germanMessage()))
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so the final catch would not handle it.
        // It needs its own branch.
        setPhase(PhotoPhase.Failed("Zu viele oder zu große Fotos für den Speicher dieses Geräts. Wähle weniger aus."))
    } catch (e: CancellationException) {
        // The screen was left; onDispose may have run before the zip was held.
        zipFile[0]?.delete()
        zipFile[0] = null
        throw e
    } catch (e: Exception) {
        // Network errors, dead connection etc.
        setPhase(PhotoPhase.Failed("Hochladen fehlgeschlagen — keine Verbindung? Du kannst es gleich noch einmal versuchen."))
    }
}

/*
 * Runs the whole AR photo capture as one composable whose phase state switches between capture,
 * review, progress and failure panes. It takes the pending draft from the container, obtains
 * camera permission, then creates and resumes the ARCore session through the controller before
 * adding the GL view. Finishing capture stops auto capture and pauses the session for review;
 * review either resumes capture or stores the kept files and starts the upload. State that must
 * survive a retry lives in remembered one-slot arrays passed into arGuidedCaptureScreenUpload,
 * which writes the phase as it goes. Errors end in the Failed pane, which offers a retry only once
 * kept files exist.
 */
package ev.mana.rundum.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.ar.core.ArCoreApk
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import ev.mana.rundum.android.ar.ArCaptureController
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.data.PhotoZipper
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.di.AppContainer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Whether this device can run ARCore (installed or installable); false when it can't be told. */
fun isArCoreSupported(context: Context): Boolean =
    runCatching { ArCoreApk.getInstance().checkAvailability(context).isSupported }.getOrDefault(false)

/**
 * AR-guided photo capture: the camera through ARCore, manual and automatic shots with a coverage
 * ring of 3 bands × 12 segments, a review to drop shots, then zip, create and upload.
 */
@Composable
fun ARGuidedCaptureScreen(container: AppContainer, onBack: () -> Unit, onFinished: (String) -> Unit) {
    // Read once and remembered; without a draft there is nothing to capture, so the screen leaves
    // through onBack from an effect, not during composition, and draws nothing.
    val draft = remember { container.pendingDraft }
    if (draft == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Any kind other than "object", such as "room", creates the controller with objectMode false.
    val controller = remember { ArCaptureController(context, objectMode = draft.kind == "object") }
    val phase = remember { mutableStateOf<ArPhase>(ArPhase.Capturing) }
    // Kept across retries: the zip, its photo count and the created scan.
    val zipFile = remember { arrayOfNulls<File>(1) }
    val zipCount = remember { intArrayOf(0) }
    val scanId = remember { arrayOfNulls<String>(1) }
    // The photos kept in review; being non-empty is also what makes the Failed pane offer a retry.
    val keepFiles = remember { mutableStateOf<List<File>>(emptyList()) }
    // Flips only after the session was created and resumed, so the GL view is never added without
    // a session.
    var sessionReady by remember { mutableStateOf(false) }

    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A denial goes straight to the Failed pane; keepFiles is still empty then, so only the close
    // button is shown.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
        if (!it) phase.value = ArPhase.Failed("Ohne Kamera-Freigabe kann rundum nicht aufnehmen.")
    }
    // Runs once on first composition; when the camera is already granted no request is made and
    // the next effect starts the session directly.
    LaunchedEffect(Unit) { if (!hasPermission) permLauncher.launch(Manifest.permission.CAMERA) }
    // Keyed on hasPermission so it runs again when the grant arrives; a false value does nothing.
    LaunchedEffect(hasPermission) {
        if (!hasPermission) return@LaunchedEffect
        // LinkageError is caught besides Exception so a missing or mismatched ARCore library also
        // ends in the Failed pane; arUnavailableText gives the four known ARCore exceptions their
        // own text and all else a generic one.
        try {
            controller.createSession()
            controller.resume()
            sessionReady = true
        } catch (e: Exception) {
            phase.value = ArPhase.Failed(arUnavailableText(e))
        } catch (e: LinkageError) {
            phase.value = ArPhase.Failed(arUnavailableText(e))
        }
    }
    // The screen stays on for as long as this screen is shown; what happens on leaving is the
    // result ArCaptureDispose returns, given the view, controller, zip holder and phase.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        ArCaptureDispose(view, controller, zipFile, phase)
    }

    // Launched in the screen's scope, so leaving the screen cancels an upload in flight; the
    // review's upload button and the Failed pane's retry both start it.
    fun upload() = scope.launch {
        arGuidedCaptureScreenUpload(
            zipFile, zipCount, scanId, container, draft, controller, onFinished, keepFiles, phase, context,
        )
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (sessionReady) AndroidView(factory = { controller.createGlView() }, modifier = Modifier.fillMaxSize())
        when (val p = phase.value) {
            // onDone turns auto capture off and pauses the session before review, so no shots are
            // added while the list is being checked.
            ArPhase.Capturing -> CaptureOverlay(
                controller = controller,
                onClose = onBack,
                onDone = {
                    controller.autoCapture = false
                    controller.pause()
                    phase.value = ArPhase.Review
                },
            )
            // onUpload deletes the dropped files through the controller before storing the kept
            // ones and starting the upload; onMore resumes the session and returns to capture.
            ArPhase.Review -> ReviewPane(
                files = controller.photoFiles(),
                minimum = controller.minimum,
                onMore = {
                    controller.resume()
                    phase.value = ArPhase.Capturing
                },
                onUpload = { kept, dropped ->
                    controller.deleteFiles(dropped)
                    keepFiles.value = kept
                    upload()
                },
            )
            is ArPhase.Zipping -> ProgressPane(
                "Fotos werden vorbereitet … ${p.done}/${p.total}",
                if (p.total > 0) p.done.toFloat() / p.total else 0f,
            )
            is ArPhase.Uploading -> ProgressPane(
                "Fotos werden hochgeladen … ${if (p.total > 0) (p.sent * 100 / p.total).toInt() else 0} %",
                if (p.total > 0) p.sent.toFloat() / p.total else 0f,
            )
            is ArPhase.Failed -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(
                    Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(p.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(20.dp))
                    // Only an upload can be tried again; the shots are still there for it.
                    if (keepFiles.value.isNotEmpty()) {
                        // A retry reuses the held zip and scan id when they are set, so it neither
                        // zips again nor creates a second scan.
                        Button(onClick = { upload() }, modifier = Modifier.fillMaxWidth()) { Text("Erneut versuchen") }
                        Spacer(Modifier.height(8.dp))
                    }
                    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Schließen") }
                }
            }
        }
    }
}

/** Why ARCore can't run here, in German. */
private fun arUnavailableText(e: Throwable): String = when (e) {
    is UnavailableArcoreNotInstalledException -> "ARCore ist nicht installiert. Installiere es aus dem Play Store oder nimm ein Video auf."
    is UnavailableApkTooOldException -> "ARCore ist zu alt. Aktualisiere es im Play Store."
    is UnavailableSdkTooOldException -> "Diese App-Version ist zu alt für ARCore. Bitte aktualisiere rundum."
    is UnavailableDeviceNotCompatibleException -> "Dieses Gerät unterstützt kein ARCore. Nimm stattdessen ein Video oder Fotos auf."
    else -> "AR-Aufnahme ist auf diesem Gerät nicht möglich. Nimm stattdessen ein Video oder Fotos auf."
}

/**
 * Capture controls over the camera view; all counts, hints and flags shown are read from the
 * controller.
 */
@Composable
private fun CaptureOverlay(controller: ArCaptureController, onClose: () -> Unit, onDone: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Schließen", tint = Color.White)
        }
        // The coverage rings appear only in object mode.
        if (controller.isObjectMode()) {
            CoverageRings(controller, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp).size(120.dp))
        }
        Column(
            Modifier.align(Alignment.BottomCenter).systemBarsPadding().padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            (controller.hint ?: controller.lastError)?.let {
                // When both are set, the hint is shown and lastError is not.
                Text(it, color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
            }
            Text(
                "${controller.count} Fotos · Ziel ${controller.target}",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(controller.autoCapture, onCheckedChange = { controller.autoCapture = it })
                Spacer(Modifier.width(8.dp))
                Text("Automatisch auslösen", color = Color.White)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { controller.manualCapture() }) { Text("Foto") }
                // Enabled only when canFinish; otherwise the label shows the shots still missing,
                // e.g. minimum 20 with 14 taken gives "Noch 6".
                OutlinedButton(onClick = onDone, enabled = controller.canFinish) {
                    Text(if (controller.canFinish) "Fertig" else "Noch ${controller.minimum - controller.count}", color = Color.White)
                }
            }
        }
    }
}

/** Three rings (bottom, equator, top) of 12 segments: covered ones filled, the current one marked. */
@Composable
private fun CoverageRings(controller: ArCaptureController, modifier: Modifier) {
    // Cells are numbered band * segments + segment, the numbering the covered set is checked
    // against; with 12 segments, band 1 and segment 4 give cell 16.
    val covered = controller.coveredCells
    val currentCell = controller.currentBand * controller.segments +
        ArCaptureController.segmentFor(controller.currentHeading)
    Canvas(modifier) {
        // The radius is split into bands + 1 equal rings; a 120 dp canvas has a 60 dp radius, so
        // with 3 bands each ring is 15 dp and the bands sit at 22.5, 37.5 and 52.5 dp, innermost
        // first.
        val ring = size.minDimension / 2 / (controller.bands + 1)
        for (band in 0 until controller.bands) {
            val radius = ring * (band + 1.5f)
            for (seg in 0 until controller.segments) {
                val cell = band * controller.segments + seg
                // Angle 0 is 3 o'clock, so -90 puts segment 0 at the top; each segment takes 30°
                // (12 make the circle) and draws 26° of it, leaving 2° gaps on both sides; the
                // stroke is 0.7 of a ring, leaving space between bands.
                drawArc(
                    color = when {
                        // The current cell is white even when already covered.
                        cell == currentCell -> Color.White
                        cell in covered -> Color(0xFF4CAF50)
                        else -> Color(0x66FFFFFF)
                    },
                    startAngle = seg * 30f - 90f + 2f,
                    sweepAngle = 26f,
                    useCenter = false,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2, radius * 2),
                    style = Stroke(width = ring * 0.7f),
                )
            }
        }
    }
}

/** The shots in a grid; a tap drops or keeps one. */
@Composable
internal fun ReviewPane(files: List<File>, minimum: Int, onMore: () -> Unit, onUpload: (kept: List<File>, dropped: List<File>) -> Unit) {
    // Holds the absolute paths of dropped shots, so the choice sticks to the file and not to its
    // place in the grid.
    val removed = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Recomputed on every composition from the current files and the removed set.
    val (dropped, kept) = files.partition { it.absolutePath in removed.value }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp)) {
            Text("Fotos prüfen", style = MaterialTheme.typography.titleLarge)
            Text(
                "Tippe unscharfe Fotos an, um sie wegzulassen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            LazyVerticalGrid(
                GridCells.Fixed(3),
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(
                    count = files.size,
                    key = ReviewPaneKeyOf({ it.absolutePath }, files),
                    contentType = ReviewPaneContentTypeOf(ReviewPaneNullKey, files),
                ) { index -> ReviewPaneItem(files, removed)(this, index) }
            }
            Spacer(Modifier.height(12.dp))
            // Enabled only while the kept count reaches minimum; e.g. minimum 20 and 22 shots,
            // dropping 3 disables it.
            Button(
                onClick = { onUpload(kept, dropped) },
                enabled = kept.size >= minimum,
                modifier = Modifier.fillMaxWidth(),
            ) { ReviewPaneKeptLabel(kept.size)(this) }
            OutlinedButton(onClick = onMore, modifier = Modifier.fillMaxWidth()) { Text("Weiter aufnehmen") }
        }
    }
}

/** One shot of the review grid, dimmed and marked while dropped. */
@Composable
internal fun ReviewThumb(file: File, removed: Boolean, onToggle: () -> Unit) {
    // Decoded on the IO dispatcher and restarted for another file; the box stays empty until the
    // bitmap arrives.
    val thumb by produceState<ImageBitmap?>(null, file) { value = withContext(Dispatchers.IO) { decodeReviewThumb(file) } }
    Box(
        Modifier.aspectRatio(3f / 4f).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        thumb?.let {
            Image(it, contentDescription = file.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = if (removed) 0.3f else 1f)
        }
        if (removed) Text("Weg", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Shared by zipping and uploading; callers pass a fraction already in 0..1, using 0 when the total
 * is 0.
 */
@Composable
private fun ProgressPane(text: String, fraction: Float) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(text, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            Text(
                "Bildschirm bleibt an — bitte die App offen lassen, bis der Upload fertig ist.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The screen's upload, as [runPhotoUpload] does it: zip the kept photos once, create the scan
 * once, upload the zip with its count (already_uploaded counts as done), then hand on the id.
 */
internal suspend fun arGuidedCaptureScreenUpload(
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
) {
    try {
        // Zipping happens only while no zip is held, so a retry after a failed create or upload
        // reuses the zip and its count.
        if (files[0] == null) {
            val photos = keepFiles.value
            phase.value = ArPhase.Zipping(0, photos.size)
            // Runs off the main thread; the callback writes the phase after each photo, e.g. 5
            // kept photos give Zipping(1, 5) through Zipping(5, 5).
            val result = withContext(Dispatchers.Default) {
                PhotoZipper.zip(context, photos.map { Uri.fromFile(it) }) { done, total ->
                    phase.value = ArPhase.Zipping(done, total)
                }.also { files[0] = it.zip }
            }
            // Can be lower than the number of kept photos when one could not be opened; this count
            // is what is sent with the zip.
            counts[0] = result.count
        }
        val zip = files[0]!!
        // The scan is created at most once across retries; its id is stored at once so a later
        // upload failure does not create a second one.
        val id = scanIds[0] ?: container.splat.create(draft).id.also { scanIds[0] = it }
        // Starts with the zip's length in bytes as total; the pane shows sent * 100 / total, e.g.
        // 3 MB of 12 MB shows 25 %.
        phase.value = ArPhase.Uploading(0, zip.length())
        try {
            container.splat.uploadPhotos(id, zip, counts[0]) { sent, total -> phase.value = ArPhase.Uploading(sent, total) }
        } catch (e: SplatHttpException) {
            // already_uploaded means the service already has these photos from an earlier try, so
            // it counts as success; any other code goes on to the Failed pane.
            if (e.code != "already_uploaded") throw e
        }
        // Only after a finished upload is the zip deleted, the holder cleared, the controller
        // cleaned up and the draft released before the id is handed on.
        zip.delete()
        files[0] = null
        controller.cleanup()
        container.pendingDraft = null
        onUploaded(id)
    } catch (e: SplatHttpException) {
        // The held zip and scan id stay, and keepFiles is non-empty, so the Failed pane offers a
        // retry.
        phase.value = ArPhase.Failed(e.germanMessage())
    } catch (e: CancellationException) {
        // The screen was left: its dispose kept the files for this upload, or ran before the zip
        // was held.
        files[0]?.delete()
        files[0] = null
        controller.cleanup()
        // Rethrown so the cancellation reaches the scope; this branch must stay before the
        // Exception branch, which would otherwise turn leaving the screen into the Failed pane.
        throw e
    } catch (e: Exception) {
        // Any other error, such as a lost connection, keeps the zip and scan id, so a retry
        // continues where this run stopped.
        phase.value = ArPhase.Failed("Hochladen fehlgeschlagen — keine Verbindung? Du kannst es gleich noch einmal versuchen.")
    }
}

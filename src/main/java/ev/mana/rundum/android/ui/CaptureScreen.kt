/*
 * Records one back-camera video for the draft held by the container, uploads it, and reports the
 * resulting id through onUploaded. A single phase value picks the UI, keeps the screen awake and
 * decides whether the camera stays bound. Three one-slot arrays (recording, captured file, splat
 * id) are shared with the plain helper functions and the recorder callback. startRecording fills
 * the file and recording slots, and its Finalize callback launches captureScreenUpload. That
 * function moves the phase through Uploading to either Failed or a call to onUploaded. Recording
 * can start only after the camera is bound, which sets videoCapture.
 */
package ev.mana.rundum.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.di.AppContainer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Length cap in milliseconds (90 000 = 1:30). It serves as the recorder's own duration limit, the
 * tick loop's stop threshold and the progress bar's denominator; the "1:30" label in the recording
 * controls is written out separately.
 */
private const val MAX_RECORD_MS = 90_000L

/** Kamera-Aufnahme (max. 90 s, bis 1080p) und Upload für den offenen Entwurf. */
@Composable
fun CaptureScreen(container: AppContainer, onClose: () -> Unit, onUploaded: (String) -> Unit) {
    // remember reads pendingDraft only on the first composition, so when captureScreenUpload later
    // sets it to null, this local value does not change. With no draft, the screen closes through
    // an effect rather than calling onClose during composition.
    val draft = remember { container.pendingDraft }
    if (draft == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Starts from the current grant state; after that, only the launcher result changes it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var permissionDenied by remember { mutableStateOf(false) }
    // The callback receives the granted flag. permissionDenied becomes true only after an explicit
    // refusal, which switches the hint text from a request to a refusal notice.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
        permissionDenied = !it
    }
    // Asks once on entry when not yet granted; any further request comes only from the button
    // under the hint text.
    LaunchedEffect(Unit) { if (!hasPermission) permLauncher.launch(Manifest.permission.CAMERA) }

    // Idle becomes Recording in startRecording. The Finalize callback moves Recording to Uploading
    // or Failed. Back, close and retake return to Idle.
    var phase by remember { mutableStateOf<CapturePhase>(CapturePhase.Idle) }
    var elapsedMs by remember { mutableLongStateOf(0L) }
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // These one-element arrays are mutable holders that survive recomposition and are shared with
    // non-composable functions and callbacks; writing to them does not trigger recomposition,
    // unlike the state values above.
    val recording = remember { arrayOfNulls<Recording>(1) }
    val capturedFile = remember { arrayOfNulls<File>(1) }
    // Holds the server id once it is created, so a retry uploads to the same record instead of
    // creating a second one.
    val splatId = remember { arrayOfNulls<String>(1) }
    val view = LocalView.current

    // Keep the screen on while recording or uploading.
    val keepAwake = phase is CapturePhase.Recording || phase is CapturePhase.Uploading
    // Keyed on keepAwake, so on every change onDispose first clears the flag and then the effect
    // sets the new value.
    DisposableEffect(keepAwake) {
        view.keepScreenOn = keepAwake
        onDispose { view.keepScreenOn = false }
    }

    // Release the camera once the screen is neither idle nor recording.
    val cameraActive = phase is CapturePhase.Idle || phase is CapturePhase.Recording
    // When the phase moves to Uploading or Failed, the preview is no longer composed and the
    // camera is unbound. On returning to Idle, the AndroidView enters composition again and its
    // factory binds the camera anew.
    LaunchedEffect(cameraActive) {
        if (!cameraActive) {
            cameraProvider?.unbindAll()
        }
    }

    // Live elapsed tick while recording.
    LaunchedEffect(phase is CapturePhase.Recording) {
        // The key is a Boolean, so the loop restarts only when Recording is entered or left; when
        // the key flips to false, this guard ends the new run immediately.
        if (phase !is CapturePhase.Recording) return@LaunchedEffect
        // Elapsed time is measured by wall clock from the moment the phase became Recording, not
        // from the recorder's own start event.
        val start = System.currentTimeMillis()
        while (phase is CapturePhase.Recording) {
            elapsedMs = System.currentTimeMillis() - start
            // At 90 000 ms this stops the recording. The recorder's duration limit may fire first;
            // either way, the Finalize callback decides what happens next.
            if (elapsedMs >= MAX_RECORD_MS) {
                stopRecording(recording)
                break
            }
            // With 200 ms steps the label updates about five times a second; phase is re-read on
            // each pass, so the loop ends as soon as the phase changes.
            delay(200)
        }
    }

    // Runs once, when the whole screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Only the Idle case is unbound here; the cameraActive effect has already unbound the
            // camera for Uploading and Failed.
            if (phase is CapturePhase.Idle) cameraProvider?.unbindAll()
            // Stopping triggers a Finalize event. Because the file slot is cleared just below,
            // that event no longer matches its file and neither uploads nor changes the phase.
            recording[0]?.stop()
            // Drop the capture file unless an upload is still using it.
            if (phase !is CapturePhase.Uploading) {
                capturedFile[0]?.delete()
                capturedFile[0] = null
            }
        }
    }
    // Back is intercepted only while recording; in every other phase the default back action runs.
    // The phase is set to Idle and the file slot cleared so that the resulting Finalize does
    // nothing.
    BackHandler(enabled = phase is CapturePhase.Recording) {
        phase = CapturePhase.Idle
        stopRecording(recording)
        capturedFile[0]?.delete()
        capturedFile[0] = null
    }

    // Uploading / failed are full-screen states with no camera preview.
    when (val p = phase) {
        is CapturePhase.Uploading -> { UploadScreen(p.sent, p.total); return }
        is CapturePhase.Failed -> {
            // Retry needs both the fileKept flag and a file still in its slot. Retry reuses the
            // stored splat id and passes the phase setter as the trailing lambda.
            FailedScreen(
                message = p.message,
                canRetry = p.fileKept && capturedFile[0] != null,
                onRetry = { scope.launch { captureScreenUpload(capturedFile, splatId, container, draft, onUploaded) { phase = it } } },
                onRetake = {
                    capturedFile[0]?.delete(); capturedFile[0] = null; phase = CapturePhase.Idle
                },
                onClose = {
                    capturedFile[0]?.delete(); capturedFile[0] = null; onClose()
                },
            )
            // Returning here drops the preview from composition, which is why the camera is
            // rebound when the phase comes back to Idle.
            return
        }
        else -> Unit
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Camera preview.
        if (hasPermission) {
            // The factory runs each time this view enters composition. The provider is fetched
            // asynchronously, and its listener runs on the main executor.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    val previewView = PreviewView(ctx)
                    val future = ProcessCameraProvider.getInstance(ctx)
                    future.addListener({
                        // get() does not block here, because the listener runs only after the
                        // future has completed.
                        val provider = future.get()
                        cameraProvider = provider
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        // Asks for 1080p. If the device lacks it, CameraX falls back to the
                        // nearest lower quality, and only then to a higher one.
                        val recorder = Recorder.Builder()
                            .setQualitySelector(
                                QualitySelector.from(
                                    Quality.FHD,
                                    FallbackStrategy.higherQualityOrLowerThan(Quality.FHD),
                                ),
                            )
                            .build()
                        val vc = VideoCapture.withOutput(recorder)
                        // A failed bind is swallowed, so videoCapture stays null and the start
                        // button stays disabled.
                        runCatching {
                            // Clears any earlier binding so that rebinding on re-entry does not
                            // collide with use cases that are already bound.
                            provider.unbindAll()
                            provider.bindToLifecycle(
                                owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, vc,
                            )
                            // Set only after a successful bind; this is what enables the start
                            // button.
                            videoCapture = vc
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                    previewView
                },
            )
        } else {
            // Shown instead of the preview whenever the permission is not granted.
            Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    when {
                        permissionDenied -> "Ohne Kamera-Freigabe kann rundum nicht aufnehmen."
                        else -> "rundum braucht die Kamera für die Aufnahme."
                    },
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // Lets the user ask again after a refusal; the launcher callback then updates both
                // flags.
                OutlinedButton(onClick = { permLauncher.launch(Manifest.permission.CAMERA) }) { Text("Erneut erlauben") }
            }
        }

        // Top bar: close.
        IconButton(
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp),
            onClick = {
                if (phase is CapturePhase.Recording) { phase = CapturePhase.Idle; stopRecording(recording); capturedFile[0]?.delete(); capturedFile[0] = null }
                onClose()
            },
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Schließen", tint = Color.White) }

        // Bottom controls.
        when (val p = phase) {
            is CapturePhase.Idle -> {
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter).systemBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A draft kind of "room" gets walking instructions; any other kind gets the
                    // text for circling an object.
                    Text(
                        if (draft.kind == "room")
                            "Langsam durch den Raum gehen und gleichmäßig schwenken — 30 bis 90 Sekunden."
                        else
                            "Einmal langsam ums Objekt herum — eine volle Runde, 30 bis 90 Sekunden.",
                        color = Color.White, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Stays disabled until the camera binding has stored a VideoCapture.
                    Button(enabled = videoCapture != null, onClick = {
                        startRecording(context, capturedFile, recording, videoCapture,
                            setElapsed = { elapsedMs = it }, getPhase = { phase }, setPhase = { phase = it },
                            scope = scope, splatId = splatId, container = container, draft = draft, onUploaded = onUploaded)
                    }) {
                        Icon(Icons.Filled.Videocam, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Aufnahme starten")
                    }
                }
            }
            is CapturePhase.Recording -> {
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter).systemBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Example: elapsedMs 75 400 gives sec 75, which shows as "1:15 / 1:30".
                    val sec = elapsedMs / 1000
                    Text("%d:%02d / 1:30".format(sec / 60, sec % 60), color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // Example: 45 000 / 90 000 = 0.5. coerceIn caps the value at 1 if a tick
                    // overshoots the limit.
                    LinearProgressIndicator(
                        progress = { (elapsedMs.toFloat() / MAX_RECORD_MS).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Gleichmäßig weiterbewegen — nicht zu schnell.",
                        color = Color.White, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Only stops the recording; the Finalize callback then starts the upload
                    // because the phase is still Recording.
                    Button(onClick = { stopRecording(recording) }) {
                        Icon(Icons.Filled.Stop, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Stopp")
                    }
                }
            }
            else -> Unit
        }
    }
}

/**
 * Does nothing when no recording is held. The slot itself is cleared by the Finalize handler, not
 * here.
 */
private fun stopRecording(recording: Array<Recording?>) {
    recording[0]?.stop()
}

@Composable
private fun UploadScreen(sent: Long, total: Long) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Filled.ViewInAr, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(20.dp))
            // Example: 3 000 000 of 12 000 000 bytes gives 100 * 3 000 000 / 12 000 000 = 25 %.
            // Multiplying first in Long arithmetic keeps a whole percentage, and a total of 0
            // shows 0 instead of dividing.
            Text("Video wird hochgeladen … ${if (total > 0) (100 * sent / total).toInt() else 0} %", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(
                progress = { if (total > 0) sent.toFloat() / total else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Bildschirm bleibt an — bitte die App offen lassen, bis der Upload fertig ist.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun FailedScreen(message: String, canRetry: Boolean, onRetry: () -> Unit, onRetake: () -> Unit, onClose: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            // Re-upload is offered only when the failed file was kept; retake and close are always
            // shown.
            if (canRetry) {
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("Erneut hochladen") }
                Spacer(Modifier.height(8.dp))
            }
            OutlinedButton(onClick = onRetake, modifier = Modifier.fillMaxWidth()) { Text("Nochmal aufnehmen") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Schließen") }
        }
    }
}

internal suspend fun captureScreenUpload(
    capturedFile: Array<File?>,
    splatId: Array<String?>,
    container: AppContainer,
    draft: NewScanDraft,
    onUploaded: (String) -> Unit,
    setPhase: (CapturePhase) -> Unit,
) {
    // With no captured file there is nothing to send, so the function returns without changing the
    // phase.
    val file = capturedFile[0] ?: return
    // The first total is the file size; the upload callback replaces it with its own sent and
    // total values.
    setPhase(CapturePhase.Uploading(0, file.length()))
    try {
        // The server record is created only on the first attempt. also() stores the id before the
        // upload, so a later retry skips creation.
        val id = splatId[0] ?: container.splat.create(draft).id.also { splatId[0] = it }
        try {
            container.splat.uploadVideo(id, file) { sent, total -> setPhase(CapturePhase.Uploading(sent, total)) }
        } catch (e: SplatHttpException) {
            // already_uploaded means the video is already on the server; finish normally.
            if (e.code != "already_uploaded") throw e
        }
        // The upload is done; the capture file is no longer needed.
        capturedFile[0]?.delete()
        // The draft is cleared before onUploaded so it is not offered again.
        capturedFile[0] = null
        container.pendingDraft = null
        onUploaded(id)
    } catch (e: SplatHttpException) {
        // 413 is not retryable with the same file.
        val retryable = e.status != 413
        // For status 413 the file is deleted and Failed is reported with fileKept false, which
        // hides retry; every other status keeps the file.
        if (!retryable) { capturedFile[0]?.delete(); capturedFile[0] = null }
        setPhase(CapturePhase.Failed(e.germanMessage(), retryable))
    } catch (e: CancellationException) {
        // Leaving the screen cancels the upload; its file is dropped, since onDispose kept it.
        capturedFile[0]?.delete(); capturedFile[0] = null
        // Rethrown so that coroutine cancellation propagates. This catch comes before the generic
        // Exception branch, so cancellation is never shown as a failure.
        throw e
    } catch (e: Exception) {
        // Any other error keeps the file and allows retry, reusing any splat id already created.
        setPhase(CapturePhase.Failed("Upload fehlgeschlagen — keine Verbindung? Du kannst es gleich noch einmal versuchen.", true))
    }
}

private fun startRecording(
    context: Context,
    capturedFile: Array<File?>,
    recording: Array<Recording?>,
    videoCapture: VideoCapture<Recorder>?,
    setElapsed: (Long) -> Unit,
    getPhase: () -> CapturePhase,
    setPhase: (CapturePhase) -> Unit,
    scope: CoroutineScope,
    splatId: Array<String?>,
    container: AppContainer,
    draft: NewScanDraft,
    onUploaded: (String) -> Unit,
) {
    // Does nothing until the camera is bound.
    val vc = videoCapture ?: return
    // Recordings go to a subfolder of the app cache; mkdirs is harmless when the folder already
    // exists.
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // The timestamp gives each recording its own File, and the Finalize callback uses that
    // identity to tell recordings apart.
    val out = File(dir, "scan-${System.currentTimeMillis()}.mp4")
    // Stored before start, so the callback's comparison against the slot matches this recording.
    capturedFile[0] = out
    setElapsed(0)
    // With this limit the recorder finalizes on its own at 90 s with ERROR_DURATION_LIMIT_REACHED,
    // which the callback treats as success.
    val options = FileOutputOptions.Builder(out).setDurationLimitMillis(MAX_RECORD_MS).build()
    // Events arrive on the main executor, the same thread that writes the Compose state and the
    // slots.
    recording[0] = vc.output.prepareRecording(context, options)
        .start(ContextCompat.getMainExecutor(context)) { event ->
            // A Finalize of an earlier, cancelled recording no longer owns the capture file and is
            // ignored, so it neither clears nor uploads a newer recording.
            if (event is VideoRecordEvent.Finalize && capturedFile[0] == out) {
                // Cleared so that later stop calls on the slot do nothing.
                recording[0] = null
                when {
                    !event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED -> {
                        // The upload starts only if the phase is still Recording. Back and close
                        // set the phase to Idle and drop the file before stopping, so their
                        // Finalize event never uploads.
                        if (getPhase() is CapturePhase.Recording) {
                            scope.launch { captureScreenUpload(capturedFile, splatId, container, draft, onUploaded, setPhase) }
                        }
                    }
                    // Other recorder errors are reported only while still recording; if back or
                    // close already changed the phase, the event is dropped.
                    getPhase() is CapturePhase.Recording -> {
                        capturedFile[0]?.delete(); capturedFile[0] = null
                        // fileKept is false because the file was just deleted, so the failure
                        // screen offers only retake and close.
                        setPhase(CapturePhase.Failed("Aufnahme fehlgeschlagen (Code ${event.error}) — bitte noch einmal.", false))
                    }
                }
            }
        }
    // Set after start returns; Finalize arrives later through the executor, so it sees Recording
    // unless the user left first.
    setPhase(CapturePhase.Recording)
}

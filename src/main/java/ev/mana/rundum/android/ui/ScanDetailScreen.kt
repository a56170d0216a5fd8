/*
 * Shows one scan fetched by id and keeps it current. An initial load, a retry and a 5-second poll
 * while the scan counts as active all go through scanDetailScreenReload, which writes into the
 * screen's remembered scan and loadError states. The body picks an error state, a spinner or the
 * detail content from those states. Viewer, share and delete actions run in the composition's
 * coroutine scope and share the busy and actionError states. Confirm-delete, shareLink and
 * fullscreenUrl each drive their own dialog or overlay, drawn after the main column.
 */
package ev.mana.rundum.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.data.stageLabel
import ev.mana.rundum.android.data.statusLabel
import ev.mana.rundum.android.di.AppContainer
import ev.mana.tokens.Radius
import ev.mana.ui.ManaCard
import ev.mana.ui.ManaErrorState
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Detail view of a single scan: status, poster, viewer, actions, deletion and
 * public share link.
 */
@Composable
fun ScanDetailScreen(
    container: AppContainer,
    scanId: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a pending
    // reload or action ends with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Null means not loaded yet; scanDetailScreenReload only replaces it with a newer successful
    // result and never clears it on failure.
    val scan = remember { mutableStateOf<ScanDto?>(null) }
    // Set only while no scan has loaded, and checked first in the body, so it takes priority over
    // the spinner.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Message from a failed viewer, share or delete action, shown in red below the delete button.
    val actionError = remember { mutableStateOf<String?>(null) }
    // Disables the viewer and delete buttons and is handed to each action, so one running action
    // blocks starting another from those buttons.
    val busy = remember { mutableStateOf(false) }
    // Viewer state: fullscreen WebView when set, share link once issued.
    val fullscreenUrl = remember { mutableStateOf<String?>(null) }
    // Only opens the confirmation dialog; deletion itself starts from that dialog's confirm
    // button.
    val confirmDelete = remember { mutableStateOf(false) }
    val shareLink = remember { mutableStateOf<String?>(null) }

    // Local wrapper so the effects and the retry callback all reload with the same id and state
    // holders.
    suspend fun reload() = scanDetailScreenReload(container, scanId, scan, loadError)

    // Keyed on scanId, so a new id cancels this load and fetches again; the old scan value stays
    // shown until the new one arrives.
    LaunchedEffect(scanId) { reload() }

    // Poll every 5 s while the scan is active or just created.
    val active = scan.value?.isActive == true || scan.value?.status == "created"
    // Keyed on active: when a reload flips it, for example from processing to done, the running
    // loop is cancelled and the effect restarts with the new value, which returns at once if
    // inactive.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        while (true) {
            // Waiting before the reload avoids fetching twice right after the initial load in the
            // effect above.
            delay(5_000)
            reload()
            if (!active) break
        }
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(scan.value?.displayTitle ?: "Scan", onBack)

        val s = scan.value
        // Branch order: an error wins, the spinner shows only with no scan and no error, and
        // content otherwise.
        when {
            // Retry reuses reload, which clears loadError once a fetch succeeds.
            loadError.value != null -> ManaErrorState(
                "Scan konnte nicht geladen werden",
                message = loadError.value, onRetry = { scope.launch { reload() } },
            )
            s == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> {
                // weight(1f) gives the scroll area all the height left under the top bar.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                ) {
                    Spacer(Modifier.height(8.dp))

                    // Poster as first surface when the scan has one.
                    if (s.hasPoster) {
                        // Clear a cached miss for this id so a poster generated since is fetched again.
                        container.posters.invalidateMissing(s.id)
                        // Keyed on s.id, so the poster is fetched once per scan id;
                        // invalidateMissing above still runs on every recomposition of this
                        // branch. While the result is null, neither image nor spacer is drawn.
                        val poster by produceState<ImageBitmap?>(
                            null, s.id,
                        ) { value = container.posters.poster(s.id) }
                        poster?.let { p ->
                            Image(
                                bitmap = p,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(16f / 9f)
                                    .clip(Radius.shapeLg)
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                contentScale = ContentScale.Crop,
                            )
                            Spacer(Modifier.height(16.dp))
                        }
                    }

                    ManaCard {
                        Text("${s.kindLabel}-Scan",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(4.dp))
                        // Status colour: failed uses the error colour, done the primary colour,
                        // and every other status the normal text colour.
                        Text(
                            statusLabel(s),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = when (s.status) {
                                "failed" -> MaterialTheme.colorScheme.error
                                "done" -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                        )
                        // Only processing, queued and failed add a detail line; other statuses
                        // show the label alone.
                        when (s.status) {
                            "processing" -> {
                                Spacer(Modifier.height(6.dp))
                                // Readable label for the current processing stage.
                                Text("Gerade: ${stageLabel(s.stage)} …",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.height(8.dp))
                                // Progress is read as a percentage: 42 gives 0.42, 150 clamps to
                                // 1.0, and a negative value clamps to 0.0.
                                val frac = (s.progress / 100.0).coerceIn(0.0, 1.0).toFloat()
                                // A fraction of zero shows an indeterminate bar instead of an
                                // empty one.
                                if (frac > 0f) LinearProgressIndicator(
                                    progress = { frac }, modifier = Modifier.fillMaxWidth(),
                                ) else LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            "queued" -> {
                                Spacer(Modifier.height(6.dp))
                                Text("Die GPU nimmt sich deinen Scan, sobald sie frei ist.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            "failed" -> {
                                Spacer(Modifier.height(6.dp))
                                // The server's error text is shown as is when present; otherwise a
                                // generic hint to delete and retry with a steadier recording.
                                Text(
                                    s.error
                                        ?: "Die Berechnung ist fehlgeschlagen. " +
                                            "Lösche den Scan und versuche es mit einer ruhigeren " +
                                            "Aufnahme noch einmal.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        if (s.videoDeleted) {
                            Spacer(Modifier.height(8.dp))
                            Text("Das Rohvideo wurde bereits automatisch gelöscht.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }

                    // ── Viewer ───────────────────────────────────────────────────
                    if (s.viewable) {
                        Spacer(Modifier.height(16.dp))
                        // fullscreenUrl is handed to loadViewerUrl; any non-null value there opens
                        // the fullscreen overlay at the end of this screen.
                        Button(
                            onClick = { scope.launch { loadViewerUrl(container, s, busy, actionError, fullscreenUrl) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) {
                            Icon(Icons.Filled.ViewInAr, contentDescription = null)
                            Spacer(Modifier.size(8.dp))
                            // Without the final result the same button opens the preview, and the
                            // note below explains why.
                            Text(if (s.hasFinal) "Ansehen" else "Vorschau ansehen")
                        }
                        if (!s.hasFinal) {
                            Spacer(Modifier.height(4.dp))
                            Text("Vorschau — finale Qualität wird noch berechnet.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }

                    // ── Actions per current state ────────────────────────────────
                    Spacer(Modifier.height(16.dp))
                    ManaCard {
                        // Receives both the scan state holder and its current value, plus
                        // shareLink, whose non-null value opens the share dialog below.
                        ScanDetailShareSection(s, scope, container, busy, actionError, scan, shareLink)
                    }

                    // ── Delete ──────────────────────────────────────────────────
                    Spacer(Modifier.height(16.dp))
                    // Disabled while busy, so deletion cannot be requested during another action.
                    OutlinedButton(
                        onClick = { confirmDelete.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) { Text("Scan löschen") }

                    actionError.value?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Confirm closes the dialog before launching deleteScan, so it cannot be confirmed twice from
    // the same dialog; onDeleted is passed through to deleteScan.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Scan löschen?") },
            text = { Text("Dieser Scan und alle daraus erzeugten Inhalte verschwinden von deinem Server.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { deleteScan(container, scanId, onDeleted, busy, actionError) }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Abbrechen") } },
        )
    }

    // ── Public share link ──────────────────────────────────────────────────────
    shareLink.value?.let { link ->
        AlertDialog(
            onDismissRequest = { shareLink.value = null },
            title = { Text("Oeffentlicher Link") },
            text = {
                Column {
                    Text("Wer diesen Link hat, kann die Szene ansehen — ohne Konto.")
                    Spacer(Modifier.height(8.dp))
                    // The link is shown in full; the buttons either hand it to the system share
                    // chooser or copy it.
                    Text(link, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // Plain text type lets any app that accepts text receive the link.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link)
                    }
                    context.startActivity(Intent.createChooser(send, "Scan teilen"))
                }) { Text("Teilen") }
            },
            dismissButton = {
                Row {
                    // Copying also closes the dialog, while sharing leaves it open for another
                    // action.
                    TextButton(onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("rundum-Link", link))
                        shareLink.value = null
                    }) { Text("Kopieren") }
                    TextButton(onClick = { shareLink.value = null }) { Text("Schließen") }
                }
            },
        )
    }

    // ── Fullscreen viewer ──────────────────────────────────────────────────────
    fullscreenUrl.value?.let { url ->
        BackHandler { fullscreenUrl.value = null }
        // BackHandler is registered only while a URL is set, so back closes the viewer instead of
        // leaving the screen.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs only when the view is created, so the WebView loads the URL present
            // at that moment; with no update block, a changed URL does not reload it.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Scripts and DOM storage are enabled for the page at url; with a plain
                        // WebViewClient, navigation stays inside this WebView rather than opening
                        // a browser.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = WebViewClient()
                        // Opaque black matches the surrounding Box while the page is still
                        // loading.
                        setBackgroundColor(0xFF000000.toInt())
                        loadUrl(url)
                    }
                },
                // Closing the viewer destroys its WebView, page and scripts with it.
                onRelease = { it.destroy() },
                modifier = Modifier.fillMaxSize(),
            )
            // Declared after the AndroidView inside the Box, so it is drawn over the web content
            // at the top right.
            IconButton(
                onClick = { fullscreenUrl.value = null },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Schließen", tint = Color.White)
            }
        }
    }
}

/**
 * Fetches the scan by id and stores it, writing loadError only while no scan has loaded yet, so a
 * failed poll after a successful load leaves the old scan shown and no error state.
 */
internal suspend fun scanDetailScreenReload(
    container: AppContainer,
    scanId: String,
    scan: MutableState<ScanDto?>,
    loadError: MutableState<String?>,
) {
    try {
        scan.value = container.splat.scan(scanId)
        // Success clears any earlier error, switching the body from the error state back to
        // content.
        loadError.value = null
    } catch (e: SplatHttpException) {
        // Server errors use the exception's own German message.
        if (scan.value == null) loadError.value = e.germanMessage()
    } catch (e: Exception) {
        // Any other failure is reported as a connection problem with a fixed German text.
        if (scan.value == null) loadError.value = "Keine Verbindung — bitte später noch einmal."
    }
}

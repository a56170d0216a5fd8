/*
 * Shows the signed-in user's scans from the backend, with a sign-in prompt in place of the list
 * while signed out. Signing in triggers a load into local state, and signing out clears it. While
 * any listed scan is still active, the list reloads every five seconds. Pull-to-refresh, the error
 * retry and polling all use the same reload function. Each row is drawn by ScanCard, which loads a
 * poster thumbnail, picks a status colour and shows a progress bar for active scans.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthStatus
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.data.statusLabel
import ev.mana.rundum.android.di.AppContainer
import ev.mana.tokens.Radius
import ev.mana.ui.ManaAccountAvatarButton
import ev.mana.ui.ManaCard
import ev.mana.ui.ManaEmptyState
import ev.mana.ui.ManaErrorState
import ev.mana.ui.ManaScreenHeader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scan list: backend scans, "Neuer Scan" entry point, active-scan
 * auto-polling and a manual refresh.
 */
@Composable
fun ScanListScreen(
    container: AppContainer,
    onNewScan: () -> Unit,
    onOpenScan: (id: String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // Scope bound to this composition, used to launch reloads from refresh and retry callbacks,
    // which are not suspend contexts.
    val scope = rememberCoroutineScope()
    val session by container.auth.status.collectAsState()
    val signedIn = session is AuthStatus.SignedIn
    // Null means not loaded yet (or signed out), which is kept apart from an empty list so the
    // empty-state message only shows after a real response.
    var scans by remember { mutableStateOf<List<ScanDto>?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var showLogin by remember { mutableStateOf(false) }

    // On success the list is replaced and any error cleared. On failure the error is only set
    // while no list exists, so a failed poll or refresh keeps the last list on screen instead of
    // switching to the error view. HTTP failures use the exception's own German text, and any
    // other exception gets a generic no-connection message.
    suspend fun reload() {
        try {
            scans = container.splat.list()
            errorText = null
        } catch (e: SplatHttpException) {
            if (scans == null) errorText = e.germanMessage()
        } catch (e: Exception) {
            if (scans == null) errorText = "Keine Verbindung — bitte später noch einmal."
        }
    }

    // Reload on sign-in / sign-out.
    LaunchedEffect(signedIn) {
        // Clearing both on sign-out keeps one account's scans and errors from showing after
        // another signs in.
        if (signedIn) reload() else { scans = null; errorText = null }
    }

    // Auto-poll while anything is still processing.
    val anyActive = scans?.any { it.isActive } == true
    // The loop condition reads values captured at launch, so it never turns false by itself. The
    // loop ends when a key changes and the effect restarts. For example, once a reload shows the
    // last active scan as done, anyActive becomes false, the running loop is cancelled during its
    // delay, and the new effect skips the loop.
    LaunchedEffect(anyActive, signedIn) {
        while (anyActive && signedIn) {
            delay(5_000)
            reload()
        }
    }

    Column(Modifier.fillMaxSize()) {
        ManaScreenHeader(
            title = "Deine Scans",
            subtitle = "Objekte & Räume in 3D",
            trailing = {
                ManaAccountAvatarButton(
                    auth = container.auth,
                    avatarStore = container.avatarStore,
                    onClick = onOpenAccount,
                    size = 44.dp,
                )
            },
        )

        if (!signedIn) {
            Box(Modifier.weight(1f)) {
                ManaEmptyState(
                    title = "Anmelden, um zu scannen",
                    icon = Icons.Filled.ViewInAr,
                    message = "Deine Scans hängen an deinem mana-Konto — auf Vereins-Hardware berechnet, nirgendwo sonst.",
                    actionLabel = "Anmelden",
                    onAction = { showLogin = true },
                )
            }
        } else {
            // The refreshing flag is set around the reload so the pull indicator stays visible
            // until the request has finished.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { scope.launch { refreshing = true; reload(); refreshing = false } },
                modifier = Modifier.weight(1f),
            ) {
                // Copied into locals so the null checks below smart-cast; delegated state
                // properties cannot be smart-cast.
                val err = errorText
                val list = scans
                // Order matters: an error wins, then a blank box while the first load is pending,
                // then the empty state, then the list.
                when {
                    err != null -> ManaErrorState(
                        title = "Scans konnten nicht geladen werden",
                        message = err,
                        onRetry = { scope.launch { errorText = null; reload() } },
                    )
                    list == null -> Box(Modifier.fillMaxSize())
                    list.isEmpty() -> ManaEmptyState(
                        title = "Noch keine Scans",
                        icon = Icons.Filled.ViewInAr,
                        message = "Nimm ein Objekt oder einen Raum einmal langsam rundum auf — daraus wird eine 3D-Szene.",
                        actionLabel = "Neuer Scan",
                        onAction = onNewScan,
                    )
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                    ) {
                        // Items are keyed by each scan's id.
                        items(
                            count = list.size,
                            key = ScanItemKey({ (it as ScanDto).id }, list),
                            contentType = ScanItemContentType(NoItemKey, list),
                        ) { index -> ScanItemContent(list, container, onOpenScan)(this, index) }
                        // Extra space after the last card so it is not flush against the button
                        // below.
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }

        // Only signed-in users get the bottom button; signed out, the empty state's action opens
        // the login sheet instead.
        if (signedIn) {
            Button(
                onClick = onNewScan,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .height(56.dp),
            ) { Text("Neuer Scan") }
        }
    }

    // Drawn outside the column as an overlay; a successful sign-in closes it, and the change in
    // auth status then triggers the reload effect above.
    if (showLogin) {
        LoginSheet(
            auth = container.auth,
            onDismiss = { showLogin = false },
            onSignedIn = { showLogin = false },
        )
    }
}

@Composable
internal fun ScanCard(scan: ScanDto, container: AppContainer, onClick: () -> Unit) {
    // This call sits directly in the composable body, so it runs on every recomposition of the
    // card, not once per scan.
    if (scan.hasPoster) {
        container.posters.invalidateMissing(scan.id)
    }
    // The poster load restarts when the id or hasPoster changes. It stays null when there is no
    // poster or while loading, which shows the placeholder icon.
    val poster by produceState<ImageBitmap?>(null, scan.id, scan.hasPoster) {
        if (scan.hasPoster) value = container.posters.poster(scan.id)
    }

    ManaCard(
        modifier = Modifier.clickable(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Thumbnail
            Box(
                Modifier
                    .size(64.dp)
                    .clip(Radius.shapeLg)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                val img = poster
                if (img != null) {
                    Image(
                        bitmap = img,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Filled.ViewInAr,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                // Titles are cut to one line so cards keep a uniform height in the list.
                Text(scan.displayTitle, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                // Only the "failed" and "done" status strings get their own colour; every other
                // status is drawn in the neutral variant colour.
                val statusColor = when (scan.status) {
                    "failed" -> MaterialTheme.colorScheme.error
                    "done" -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(
                    "${scan.kindLabel} · ${statusLabel(scan)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = statusColor,
                    maxLines = 2,
                )
                // The progress bar is shown only for active scans, the same condition that drives
                // the five-second polling in ScanListScreen.
                if (scan.isActive) {
                    Spacer(Modifier.height(6.dp))
                    // Determinate when the server reports progress, otherwise
                    // the indeterminate sweep.
                    val frac = (scan.progress / 100.0).coerceIn(0.0, 1.0).toFloat()
                    // Progress is treated as a percentage and clamped: 42 gives 0.42, 150 gives
                    // 1.0, and 0 or below gives 0, which falls through to the indeterminate bar.
                    if (frac > 0f) {
                        LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

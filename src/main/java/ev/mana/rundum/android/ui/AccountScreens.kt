/*
 * Builds the account branch's screens: a settings list wrapped around the shared account screen, a
 * sign-in and sign-out page, an about page and a feedback page. Each screen that depends on
 * sign-in state collects the auth client's status flow and recomposes whenever it emits. Most
 * navigation is left to the caller through callbacks, while the privacy row opens a web page
 * directly. The sign-in sheet is shown or hidden through a local flag; a successful sign-in
 * changes the page through the status flow, not through the sheet.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.services.FeedbackClient
import ev.mana.rundum.android.mana.ManaTransparencySection
import ev.mana.ui.ManaAccountScreen
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaFeedbackForm
import ev.mana.ui.ManaSettingsNavRow
import ev.mana.ui.ManaSettingsRowDivider
import ev.mana.ui.ManaSettingsSection
import ev.mana.ui.ManaSettingsSectionSpacer
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.launch

/**
 * "Konto"-Ast: Kontoübersicht mit einem zusätzlichen Einstellungen-Abschnitt
 * (Konto, Aussehen, Feedback, Datenschutz, Über rundum).
 */
@Composable
fun AccountScreen(
    auth: AuthClient,
    avatarStore: ManaAvatarImageStore,
    onBack: () -> Unit,
    onOpenManage: () -> Unit = {},
    onOpenTheme: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
) {
    // collectAsState subscribes to the status flow, so the account row's subtitle switches between
    // its signed-in and signed-out text whenever the status changes.
    val status by auth.status.collectAsState()
    val signedIn = status is AuthStatus.SignedIn
    // The handler is read here during composition because the click lambda runs later, outside
    // composition, where composition locals cannot be read.
    val uriHandler = LocalUriHandler.current
    // onOpenManage goes both to the shared screen and to the account row below, so both lead to
    // the same page. The four nulls fill positional parameters that come before extraContent.
    ManaAccountScreen(
        auth, avatarStore, onBack, onOpenManage, null, null, null, null,
        extraContent = {
            ManaSettingsSectionSpacer()
            ManaSettingsSection(icon = Icons.Filled.Person, title = "Einstellungen") {
                // The subtitle only describes the row, and a click always calls onOpenManage,
                // whether or not the user is signed in.
                ManaSettingsNavRow(
                    icon = Icons.Filled.Person,
                    title = "Konto",
                    onClick = onOpenManage,
                    subtitle = if (signedIn) "Abmelden" else "Anmelden, um zu scannen",
                )
                ManaSettingsRowDivider()
                ManaSettingsNavRow(
                    icon = Icons.Filled.Palette,
                    title = "Aussehen",
                    onClick = onOpenTheme,
                    subtitle = "Modus & Farbwelt",
                )
                ManaSettingsRowDivider()
                ManaSettingsNavRow(
                    icon = Icons.Filled.Feedback,
                    title = "Feedback",
                    onClick = onOpenFeedback,
                    subtitle = "Wünsche & Fehler melden",
                )
                ManaSettingsRowDivider()
                // Unlike the other rows, this one does not call a callback from the caller; it
                // hands a fixed address to the platform's URI handler.
                ManaSettingsNavRow(
                    icon = Icons.Filled.Shield,
                    title = "Datenschutz",
                    onClick = { uriHandler.openUri("https://scan-app.example/datenschutz") },
                    subtitle = "scan-app.example/datenschutz",
                )
                ManaSettingsRowDivider()
                // This is the only row without a subtitle.
                ManaSettingsNavRow(
                    icon = Icons.Filled.Info,
                    title = "Über rundum",
                    onClick = onOpenAbout,
                )
            }
        },
    )
}

/** Konto → Login/Logout als eigene Seite. */
@Composable
fun AccountManageScreen(auth: AuthClient, onBack: () -> Unit) {
    // The scope is tied to this composition, so a sign-out coroutine that is still running is
    // cancelled if the page leaves composition.
    val scope = rememberCoroutineScope()
    val status by auth.status.collectAsState()
    // remember keeps the flag across recompositions, but not across a configuration change that
    // recreates the composition.
    var showLogin by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        ManaTopBar(title = "Konto", onBack = onBack)
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // Binding the status to s lets the SignedIn branch smart-cast and read the email.
            // Every other status falls to the sign-in prompt.
            when (val s = status) {
                is AuthStatus.SignedIn -> {
                    Text(
                        "Angemeldet als ${s.email}",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Sign-out runs in the coroutine and does not change local state. The page
                    // switches to the other branch only when the status flow emits a new value.
                    OutlinedButton(
                        onClick = { scope.launch { auth.signOut() } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Abmelden") }
                }
                else -> {
                    Text(
                        "Deine Scans hängen an deinem nova-Konto — ohne Anmeldung " +
                            "geht hier nichts verloren, aber auch nichts los.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { showLogin = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Anmelden") }
                }
            }
        }
    }

    // The sheet is placed after the Column so it is drawn over the page. Both callbacks only hide
    // it, and after a sign-in the status flow switches the page to its signed-in branch.
    if (showLogin) {
        LoginSheet(auth, onDismiss = { showLogin = false }, onSignedIn = { showLogin = false })
    }
}

/** Über-rundum-Screen: Version, Kurzbeschreibung und Transparenz-Abschnitt. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Schlägt die Versionsabfrage fehl oder fehlt der Name, wird "—" angezeigt.
    val version = remember {
        try {
            // A flags value of 0 requests no extra package details. versionName can be null, and
            // the Elvis operator then replaces it with a dash.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (t: Throwable) {
            null
        } ?: "—"
    }
    Column(modifier = Modifier.fillMaxSize()) {
        ManaTopBar(title = "Über rundum", onBack = onBack)
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // The version string is placed directly into the heading, so a failed lookup shows the
            // dash in that position.
            Text(
                "rundum $version · 3D-Scans aus einem Video · nova e.V.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Einmal langsam rundum gefilmt, auf Vereins-Hardware zu einer Gaussian-" +
                    "Splat-Szene verrechnet. Das Rohvideo wird danach automatisch gelöscht.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            // The transparency section is placed between two 24 dp spacers, which keep it apart
            // from the description and the bottom edge.
            ManaTransparencySection()
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Feedback-Formular als eigene Seite. */
@Composable
fun FeedbackScreen(client: FeedbackClient, auth: AuthClient, onBack: () -> Unit) {
    // Reading .value instead of using a delegate subscribes in the same way, so the form gets the
    // current sign-in state each time it recomposes.
    val signedIn = auth.status.collectAsState().value is AuthStatus.SignedIn
    Column(modifier = Modifier.fillMaxSize()) {
        ManaTopBar(title = "Feedback", onBack = onBack)
        // The padding goes on the form's modifier instead of this column, so the scroll area
        // itself spans the full width.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // onSubmitted is onBack, so a successful submission leaves the page just like the back
            // button.
            ManaFeedbackForm(
                client = client,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                signedIn = signedIn,
                onSubmitted = onBack,
            )
        }
    }
}

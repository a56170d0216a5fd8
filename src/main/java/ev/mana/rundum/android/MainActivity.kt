/*
 * Hosts the app's Compose UI: it takes the shared container from the Application and wraps the
 * root screen in the container's theme. When the launching intent's path ends with /auth/verified,
 * it also overlays a dialog saying the confirmation link opened in the browser. The dialog flag
 * starts from that path check, and either dismissing or pressing OK clears it.
 */
package ev.mana.rundum.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ev.mana.rundum.android.ui.RundumRoot
import ev.mana.ui.ManaThemedApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast throws ClassCastException unless the running Application is RundumApp.
        val container = (application as RundumApp).container
        // Launched through the /auth/verified deep link.
        val verified = intent?.data?.path?.endsWith("/auth/verified") == true
        setContent {
            ManaThemedApp(container.themeStore) {
                RundumRoot(container)
                // Because this uses remember, not a saved state, recreating the activity shows the
                // dialog again while the intent still matches.
                var showVerified by remember { mutableStateOf(verified) }
                if (showVerified) {
                    AlertDialog(
                        onDismissRequest = { showVerified = false },
                        confirmButton = { TextButton(onClick = { showVerified = false }) { Text("OK") } },
                        title = { Text("Verifizierung gestartet") },
                        text = {
                            Text(
                                "Der Bestätigungslink wurde in deinem Browser geöffnet. " +
                                    "Nach der Bestätigung wird der Wechsel beim nächsten Login übernommen.",
                            )
                        },
                    )
                }
            }
        }
    }
}

/*
 * Compose UI tests of the app's start: signed out, the home screen shows its scans heading and
 * sign-in prompt; opened by a view intent for the verified link, MainActivity shows a dialog that
 * OK closes.
 */
package ev.mana.rundum.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

class StartTest : RundumTestBase() {
    @Test
    fun startShowsTheHomeScreenSignedOut() {
        waitFor("Deine Scans")
        waitFor("Anmelden, um zu scannen")
    }
}

@RunWith(AndroidJUnit4::class)
class VerifiedLinkTest {
    /**
     * The empty rule starts no activity, so the test launches MainActivity itself and uses the
     * rule only to find nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun verifiedLinkShowsTheDialogAndOkDismissesIt() {
        StandIns.start()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/auth/verified"))
        // use closes the scenario when the block ends, even when an assertion throws.
        ActivityScenario.launch<MainActivity>(link).use {
            compose.onNodeWithText("Verifizierung gestartet").assertExists()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("Verifizierung gestartet").assertDoesNotExist()
        }
    }
}

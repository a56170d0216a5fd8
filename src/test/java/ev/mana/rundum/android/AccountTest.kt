package ev.mana.rundum.android

import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.drawToBitmap
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaThemeMode
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class AccountTest : RundumTestBase() {
    private fun openAccount() {
        waitFor("Deine Scans")
        compose.onNodeWithContentDescription("Konto").performClick()
        waitFor("Einstellungen")
    }

    private fun back() {
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitForIdle()
    }

    private fun nextViewedUrl(): String? =
        shadowOf(compose.activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun accountRowsLeadWhereTheySay() {
        openAccount()
        click("Aussehen")
        waitFor("Farbwelt")
        back()
        click("Feedback")
        waitFor("Dein Feedback")
        back()
        click("Über rundum")
        waitFor("Danke & Transparenz")
        back()
        click("Datenschutz")
        assertEquals("https://scan-app.example/datenschutz", nextViewedUrl())
        click("Konto")
        waitFor("Anmelden")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceIsAppliedAndKeptAcrossARestart() {
        // A corner of the home page, where only the background shows.
        fun backgroundIsDark() = compose.activity.window.decorView.drawToBitmap().getPixel(5, 465)
            .let { Color.red(it) + Color.green(it) + Color.blue(it) < 150 }
        waitFor("Deine Scans")
        assertFalse(backgroundIsDark())
        openAccount()
        click("Aussehen")
        click("Dunkel")
        click("Wald")
        back()
        back()
        waitFor("Deine Scans")
        assertTrue(backgroundIsDark())

        val app = compose.activity.application as RundumApp
        app.onCreate()
        compose.activityRule.scenario.recreate()
        waitFor("Deine Scans")
        assertTrue(backgroundIsDark())
        openAccount()
        click("Aussehen")
        compose.onNodeWithText("Wald").assertIsSelected()
        compose.onNodeWithText("Dunkel").assertIsSelected()
    }

    @Test
    fun themePassIsTakenOverAfterSignIn() {
        val email = "pass-${System.nanoTime()}@example.org"
        auth.addAccount(email, "geheim123").themePass = buildJsonObject {
            put("themeId", "meer")
            put("mode", "light")
        }
        await { container.auth.signIn(email, "geheim123") }
        waitUntil(5_000) {
            container.themeStore.theme.value == ManaTheme.MEER && container.themeStore.mode.value == ManaThemeMode.LIGHT
        }
    }

    @Test
    fun feedbackArrivesTaggedAndAFailureShows() {
        openAccount()
        click("Feedback")
        waitFor("Dein Feedback")
        compose.onNode(hasSetTextAction()).performTextInput("x".repeat(2001))
        click("Senden")
        waitFor("Senden fehlgeschlagen: Das Feedback ist zu lang (höchstens 2000 Zeichen).")

        val before = auth.feedback.size
        compose.onNode(hasSetTextAction()).performTextReplacement("Mehr Farbwelten bitte")
        click("Senden")
        waitFor("Einstellungen")
        val sent = auth.feedback.drop(before).single()
        assertEquals("rundum", sent.getValue("appId").jsonPrimitive.content)
        assertEquals("1.0", sent.getValue("version").jsonPrimitive.content)
        assertEquals("Mehr Farbwelten bitte", sent.getValue("text").jsonPrimitive.content)
    }

    @Test
    fun aboutShowsTheVersionAndThePanelOpensItsLinks() {
        openAccount()
        click("Über rundum")
        waitFor("rundum 1.0 · 3D-Scans aus einem Video", substring = true)
        click("Danke & Transparenz")
        waitFor("Bibliotheken")
        click("Kotlin")
        assertEquals("https://kotlinlang.org", nextViewedUrl())
        click("Danke & Transparenz")
        compose.onNodeWithText("Bibliotheken").assertDoesNotExist()
    }
}

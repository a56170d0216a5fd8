/*
 * Drives the sign-in sheet through Compose semantics nodes and checks each outcome both on screen
 * and in the app container's auth status and token store. The auth server is reached through the
 * base class's `auth`, which is started once per test class. Each test therefore makes its own
 * account with a random address from newEmail, so tests never collide on an address. The helpers
 * find the sheet's fields and buttons by taking the last matching node, because the sheet's nodes
 * come after those of the page behind it. Suspending calls go through await, and every screen
 * change is waited for with waitFor, since results arrive asynchronously.
 */
package ev.mana.rundum.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ev.mana.core.auth.AuthStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : RundumTestBase() {
    /**
     * The first clickable "Anmelden" is the page's button. Waiting for the sheet's intro text
     * makes sure later lookups find the sheet's own nodes.
     */
    private fun openSheet() {
        click("Anmelden")
        waitFor("Deine Scans hängen an deinem mana-Konto.")
    }

    /**
     * Matches text-input nodes that carry the label. onLast picks the sheet's field for the same
     * reason as in sheetButton.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()

    /** The sheet's own button (the sheet lies above the page, so it comes last). */
    private fun sheetButton(label: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().apply { performScrollTo() }

    /**
     * performTextInput appends to what a field already holds, so this only works on a freshly
     * opened, empty sheet.
     */
    private fun signInThroughSheet(email: String, password: String) {
        openSheet()
        field("E-Mail").performTextInput(email)
        field("Passwort").performTextInput(password)
        sheetButton("Anmelden").performClick()
    }

    @Test
    fun signInShowsTheAccountsScans() {
        val email = newEmail()
        auth.addAccount(email, "geheim123")
        signInThroughSheet(email, "geheim123")
        waitFor("Noch keine Scans")
        // The waitFor before this line ensures the list has loaded, which happens only after
        // sign-in has finished.
        assertEquals(AuthStatus.SignedIn(email), container.auth.status.value)
    }

    @Test
    fun wrongPasswordAndTwoFactorAreRefusedWithTheirTexts() {
        val email = newEmail()
        auth.addAccount(email, "geheim123")
        signInThroughSheet(email, "falsch")
        waitFor("Anmeldung fehlgeschlagen: E-Mail oder Passwort ist falsch.")

        // The sheet stays open after the refusal and keeps the old field values.
        val twoFactor = newEmail()
        auth.addAccount(twoFactor, "geheim123", twoFactor = true)
        // Replacement rather than input: appending would produce the old address followed by the
        // new one.
        field("E-Mail").performTextReplacement(twoFactor)
        field("Passwort").performTextReplacement("geheim123")
        sheetButton("Anmelden").performClick()
        waitFor("2FA ist auf diesem Konto aktiv — bitte über die Web-App anmelden.")
        // Neither refused attempt may leave a session behind.
        assertEquals(AuthStatus.SignedOut, container.auth.status.value)
    }

    @Test
    fun signInButtonIsOffWhileAFieldIsBlank() {
        openSheet()
        sheetButton("Anmelden").assertIsNotEnabled()
        field("E-Mail").performTextInput("x@example.org")
        sheetButton("Anmelden").assertIsNotEnabled()
        // Three spaces still keep the button off, so the check is on blank text rather than empty
        // text.
        field("Passwort").performTextInput("   ")
        sheetButton("Anmelden").assertIsNotEnabled()
        // The field now holds "   x", which counts as filled.
        field("Passwort").performTextInput("x")
        sheetButton("Anmelden").assertIsEnabled()
    }

    @Test
    fun signUpAwaitsVerificationAndFailuresShow() {
        // This address has no account yet, so it is new to the server.
        val email = newEmail()
        openSheet()
        click("Noch kein Konto? Registrieren")
        field("Name (optional)").performTextInput("Ada")
        field("E-Mail").performTextInput(email)
        field("Passwort").performTextInput("geheim123")
        sheetButton("Registrieren").performClick()
        waitFor("Fast geschafft — bestätige die E-Mail an $email, dann kannst du dich anmelden.")
        // The optional name typed into the sheet reaches the account stored on the server.
        assertEquals("Ada", auth.accounts.getValue(email).name)

        // The form keeps its values after a successful registration, so this click submits the
        // same address again and hits the duplicate case.
        sheetButton("Registrieren").performClick()
        waitFor("Registrierung fehlgeschlagen: Für diese E-Mail gibt es schon ein Konto.")

        // Only after verify does a direct sign-in through the app's AuthClient succeed. The
        // sheet's registration itself never sets SignedIn.
        auth.verify(email)
        assertEquals(AuthStatus.SignedIn(email), await { container.auth.signIn(email, "geheim123") })
    }

    @Test
    fun passwordResetIsRequested() {
        // No account is created for this address, yet the request is still recorded. This matches
        // the wording of the message, which does not reveal whether the address exists.
        val email = newEmail()
        openSheet()
        click("Passwort vergessen?")
        field("E-Mail").performTextInput(email)
        sheetButton("Link senden").performClick()
        waitFor("Falls die Adresse existiert, ist eine E-Mail unterwegs.")
        assertTrue(email in auth.resetRequests)
    }

    @Test
    fun signOutFromTheAccountPage() {
        // The sign-in happens through AuthClient, not through the UI, so the list appears without
        // the sheet ever opening.
        val email = signedInAccount()
        waitFor("Noch keine Scans")
        // The node with content description "Konto" is clicked first; it opens what holds the
        // clickable "Konto" text.
        compose.onNodeWithContentDescription("Konto").performClick()
        click("Konto")
        waitFor("Angemeldet als $email")
        click("Abmelden")
        waitFor("Anmelden")
        assertEquals(AuthStatus.SignedOut, container.auth.status.value)
        // Signing out also empties the token store, so nothing is left for a later start to
        // restore.
        assertEquals(null, container.tokenStore.load())
    }

    @Test
    fun keptSessionComesBackAfterARestart() {
        val email = signedInAccount()
        // A new process: the application starts again, then its activity.
        val app = compose.activity.application as RundumApp
        // Runs the application's onCreate again on the same object, as a new process would. The
        // container is read afresh from app because onCreate may replace it.
        app.onCreate()
        // The restore from the token store completes asynchronously, so the check polls for up to
        // 5 s.
        waitUntil(5_000) { app.container.auth.status.value == AuthStatus.SignedIn(email) }
        // Recreating the activity shows the list with the restored session, without a new sign-in.
        compose.activityRule.scenario.recreate()
        waitFor("Noch keine Scans")
    }

    @Test
    fun expiredAccessTokenIsRenewed() {
        // A TTL of 0 makes the access token issued at sign-in expire at once. The finally block
        // puts 3600 back even if the sign-in throws, so later accounts get normal tokens.
        auth.accessTtlSeconds = 0
        val email = try { signedInAccount() } finally { auth.accessTtlSeconds = 3600 }
        val expired = container.tokenStore.load()!!.accessToken
        val before = auth.refreshes
        // One renewal takes place, shown by the refresh counter growing by exactly 1. The new
        // token still maps to the same email.
        val fresh = await { container.auth.freshAccessToken() }
        assertNotEquals(expired, fresh)
        assertEquals(before + 1, auth.refreshes)
        assertEquals(email, auth.emailFor(fresh))
        // A second call returns the renewed token unchanged, so it is stored and reused.
        assertEquals(fresh, await { container.auth.freshAccessToken() })
    }
}

/*
 * Tests the scan list and detail screens. Scans are put straight into server.scans before or after
 * sign-in, so the app's next load picks them up. The scan helper adds an object scan with a random
 * id for an owner, and its setUp block changes the status fields; finished() marks a scan done,
 * with a preview and a final file. The viewer is an Android WebView, not a Compose node, so
 * webView() walks the activity's view tree to see whether it is open. The last tests check
 * SplatHttpException's German texts and posterBytes without any UI.
 */
package ev.mana.rundum.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import android.view.View
import android.view.ViewGroup
import ev.mana.core.auth.AuthSession
import ev.mana.rundum.android.data.SPLAT_ERROR_MESSAGES
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.stubs.ScanServerStandIn
import java.net.URLEncoder
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : RundumTestBase() {
    /** A scan of [owner] on the server, as [setUp] leaves it. */
    private fun scan(owner: String, title: String, setUp: ScanServerStandIn.Scan.() -> Unit = {}) =
        ScanServerStandIn.Scan(UUID.randomUUID().toString(), owner, title, "object", false, false).apply(setUp)
            .also { server.scans[it.id] = it }

    /**
     * These three fields together make the list show "Fertig" and the detail offer "Ansehen".
     */
    private fun ScanServerStandIn.Scan.finished() {
        status = "done"
        hasPreview = true
        hasFinal = true
    }

    /**
     * The detail counts as open once its delete button appears.
     */
    private fun openDetail(title: String) {
        waitFor(title)
        compose.onNode(hasText(title) and hasClickAction()).performClick()
        waitFor("Scan löschen")
    }

    /**
     * Searches depth first and returns the first WebView found, or null when there is none.
     * Waiting for null is how the tests see that the viewer has closed.
     */
    private fun webView(view: View = compose.activity.window.decorView): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun listShowsScansWithStatusLabelsAndOpensADetail() {
        val email = newEmail()
        scan(email, "Tisch") { finished() }
        scan(email, "Stuhl")
        // The scans exist before sign-in, so the first load shows both. A scan left as created
        // shows "Video fehlt noch".
        signedInAccount(email)
        waitFor("Objekt · Fertig")
        waitFor("Objekt · Video fehlt noch")
        openDetail("Tisch")
        waitFor("Objekt-Scan")
        waitFor("Ansehen")
    }

    @Test
    fun detailPollsAProcessingScanUntilDone() {
        val email = newEmail()
        // A queued scan with an uploaded video makes the detail show its current stage and keep
        // polling.
        scan(email, "Vase") {
            status = "queued"
            upload = "video"
        }
        signedInAccount(email)
        openDetail("Vase")
        waitFor("Gerade: ", substring = true)
        // Nothing in the test moves the status forward. The server gets there on its own, hence
        // the 120 s timeout.
        waitFor(hasText("Fertig"), timeoutMillis = 120_000)
        waitFor("Das Rohvideo wurde bereits automatisch gelöscht.")
    }

    @Test
    fun viewerOpensTheEmbedUrlAndCloses() {
        val email = newEmail()
        val s = scan(email, "Büste") { finished() }
        signedInAccount(email)
        openDetail("Büste")
        click("Ansehen")
        waitUntil { webView() != null }
        val url = shadowOf(webView()).lastLoadedUrl
        val src = "${server.url}/api/v1/scans/${s.id}/file/final.splat?vt="
        // Only the prefix is compared: the embed page with the URL-encoded final.splat address,
        // whose "vt" value is left unchecked.
        assertTrue(url, url.startsWith("https://rundum.example/einbett?src=" + URLEncoder.encode(src, "UTF-8")))
        compose.onNodeWithContentDescription("Schließen").performClick()
        waitUntil { webView() == null }

        click("Ansehen")
        waitUntil { webView() != null }
        // A back press closes the viewer but keeps the detail, as the following waitFor shows.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { webView() == null }
        waitFor("Scan löschen")
    }

    @Test
    fun shareCopyAndRevoke() {
        val email = newEmail()
        val s = scan(email, "Pflanze") { finished() }
        signedInAccount(email)
        openDetail("Pflanze")
        click("Öffentlichen Link erzeugen")
        waitFor("Oeffentlicher Link")
        // The server sets shareToken when the link is created, and the expected link is built from
        // it.
        val link = "https://scans.example/s/${s.shareToken}"
        // The dialog's button; the card behind it has one of that name too.
        compose.onAllNodes(hasText("Teilen") and hasClickAction()).onLast().performClick()
        // Sharing starts a chooser whose EXTRA_INTENT carries the ACTION_SEND with the link.
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT))

        click("Kopieren")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        // Copying puts the link on the clipboard and closes the dialog.
        compose.onNodeWithText("Oeffentlicher Link").assertDoesNotExist()

        click("Widerrufen")
        waitFor("Öffentlichen Link erzeugen")
        // Revoking clears the token on the server, and the create button comes back.
        assertNull(s.shareToken)
    }

    @Test
    fun deleteConfirmsAndReturnsToTheList() {
        val email = newEmail()
        val s = scan(email, "Lampe")
        signedInAccount(email)
        openDetail("Lampe")
        click("Scan löschen")
        waitFor("Scan löschen?")
        click("Löschen")
        waitFor("Noch keine Scans")
        // After confirming, the app returns to the empty list and the scan is gone from the
        // server.
        assertFalse(server.scans.containsKey(s.id))
    }

    @Test
    fun pullOnTheEmptyListPicksUpANewScan() {
        val email = signedInAccount()
        waitFor("Noch keine Scans")
        scan(email, "Regal")
        // The scan is added after the list has already loaded empty. Swiping from the centre to
        // the bottom triggers the refresh that finds it.
        compose.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        waitFor("Regal")
    }

    @Test
    fun errorStateOnlyBeforeAnythingLoadedAndRetry() {
        val email = newEmail()
        auth.addAccount(email, "geheim123")
        scan(email, "Schale")
        // A kept session whose token the scan server refuses: the first load fails.
        container.tokenStore.save(AuthSession(email, "abgelaufen", "abgelaufen", Long.MAX_VALUE))
        // bootstrap loads the saved session, whose tokens the scan server answers with 401. That
        // first load fails and shows the error card.
        container.auth.bootstrap()
        waitFor("Scans konnten nicht geladen werden")
        waitFor("Server-Fehler (401) — bitte später noch einmal.")

        // A real sign-in supplies valid tokens, so "Erneut versuchen" loads the list and the error
        // card goes away.
        await { container.auth.signIn(email, "geheim123") }
        click("Erneut versuchen")
        waitFor("Schale")
        compose.onNodeWithText("Scans konnten nicht geladen werden").assertDoesNotExist()
    }

    @Test
    fun shareIsOffUntilTheScanIsViewable() {
        val email = newEmail()
        // While the scan is still processing at stage "sfm", sharing stays off and the hint text
        // explains why.
        scan(email, "Krug") { status = "processing"; stage = "sfm" }
        signedInAccount(email)
        openDetail("Krug")
        compose.onNodeWithText("Öffentlichen Link erzeugen").performScrollTo().assertIsNotEnabled()
        waitFor("Teilen geht, sobald die Vorschau berechnet ist.")
    }

    @Test
    fun germanErrorTexts() {
        assertEquals("Scan nicht gefunden.", SplatHttpException(404, "not_found", "").germanMessage())
        assertEquals(SPLAT_ERROR_MESSAGES.getValue("too_large"), SplatHttpException(413, null, "").germanMessage())
        assertEquals("Limit erreicht — bitte später noch einmal.", SplatHttpException(429, null, "").germanMessage())
        assertEquals(SPLAT_ERROR_MESSAGES.getValue("limit_active"), SplatHttpException(429, "limit_active", "").germanMessage())
        assertEquals("Server-Fehler (500) — bitte später noch einmal.", SplatHttpException(500, "boom", "").germanMessage())
    }

    @Test
    fun posterBytesAreNullWithoutAPoster() {
        val email = signedInAccount()
        val without = scan(email, "Ohne")
        val with = scan(email, "Mit") { hasPoster = true }
        // A scan without a poster gives null rather than an error. One with hasPoster gives bytes.
        assertNull(await { container.splat.posterBytes(without.id) })
        assertNotNull(await { container.splat.posterBytes(with.id) })
    }
}

/*
 * Covers the path to a new scan. The form's consents gate capture, gallery photos come from a
 * faked picker result, and the video and AR upload functions are called directly with their state
 * arrays. It also tests the AR review pane and ArCaptureController's pose geometry. Robolectric
 * offers no camera frames, so recording is skipped: tests write files into the activity's cache
 * dir and hand them to captureScreenUpload or arGuidedCaptureScreenUpload through await. The
 * outcome is read from the server's scans, filtered by owner. server is shared across tests, so
 * every test that lowers maxUploadBytes restores it in a finally block.
 */
package ev.mana.rundum.android

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.ar.core.Pose
import ev.mana.rundum.android.ar.ArCaptureController
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.ui.ARGuidedCaptureScreen
import ev.mana.rundum.android.ui.ArPhase
import ev.mana.rundum.android.ui.CapturePhase
import ev.mana.rundum.android.ui.ReviewPane
import ev.mana.rundum.android.ui.arGuidedCaptureScreenUpload
import ev.mana.rundum.android.ui.captureScreenUpload
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NewScanTest : RundumTestBase() {
    /**
     * An object scan with no people and no consent for people. It is used by tests that call the
     * upload functions without going through the form.
     */
    private val draft = NewScanDraft("object", "Vase", containsPeople = false, peopleConsent = false)

    /** The checkboxes and switches (the pills are checkable too, but not toggleable). */
    private fun byRole(role: Role) = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, role) and isToggleable())

    /**
     * By default this signs in a fresh account. The email is returned so the caller can find that
     * account's scans on the server.
     */
    private fun openForm(email: String = signedInAccount()): String {
        click("Neuer Scan")
        waitFor("Was scannst du?")
        return email
    }

    private fun tickConsents() {
        // Ticks the first two toggleable checkboxes in tree order. consentsGateTheButtons shows
        // that both are needed.
        for (i in 0..1) byRole(Role.Checkbox)[i].performScrollTo().performClick()
    }

    /** Answers the photo picker with [count] photos of 1.4 MB from the cache, then [unreadable] missing ones. */
    private fun pick(count: Int, unreadable: Int = 0) {
        click("Fotos aus Galerie wählen")
        // The picker is not shown. Instead, the intent the activity started for a result is taken
        // from its shadow and answered directly.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // Readable photos are filled with random bytes seeded by their index, so each one differs
        // yet stays the same from run to run. The "fehlt" files are never written, so they cannot
        // be read.
        val uris = (1..count).map { i ->
            Uri.fromFile(File(compose.activity.cacheDir, "picked/p$i.jpg").apply { parentFile!!.mkdirs(); writeBytes(Random(i).nextBytes(1_400_000)) })
        } + (1..unreadable).map { Uri.fromFile(File(compose.activity.cacheDir, "picked/fehlt$it.jpg")) }
        val result = Intent().apply {
            // Multiple picks come back as ClipData: the first URI starts it and the rest are added
            // as items. With count and unreadable both 0, first() throws.
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // Returning RESULT_OK for the same request intent is what the activity's launcher waits
        // for.
        activity.receiveResult(request.intent, Activity.RESULT_OK, result)
        compose.waitForIdle()
    }

    /**
     * Owner filtering keeps scans left by other tests on the shared server out of the counts.
     */
    private fun scansOf(email: String) = server.scans.values.filter { it.owner == email }

    /**
     * The nanoTime name keeps each recording separate. The default of 2048 zero bytes is the size
     * the upload phases report later.
     */
    private fun recording(bytes: Int = 2048) = File(compose.activity.cacheDir, "scan-${System.nanoTime()}.mp4").apply { writeBytes(ByteArray(bytes)) }

    @Test
    fun consentsGateTheButtons() {
        openForm()
        compose.onNodeWithText("Aufnehmen").assertIsNotEnabled()
        compose.onNodeWithText("Fotos aus Galerie wählen").assertIsNotEnabled()
        // One ticked consent alone still leaves capture disabled.
        byRole(Role.Checkbox)[0].performScrollTo().performClick()
        compose.onNodeWithText("Aufnehmen").assertIsNotEnabled()
        byRole(Role.Checkbox)[1].performScrollTo().performClick()
        compose.onNodeWithText("Aufnehmen").assertIsEnabled()
        compose.onNodeWithText("Fotos aus Galerie wählen").assertIsEnabled()
        // No ARCore here, so no AR-guided capture.
        compose.onNodeWithText("Aufnehmen (AR-geführt)").assertDoesNotExist()

        // A device with ARCore installed is offered it, and it opens the AR screen.
        shadowOf(compose.activity.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.google.ar.core"; longVersionCode = 262080300 },
        )
        // After the ARCore package is installed, the form is left and opened again so it is built
        // after the install. Its consents then need ticking anew.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        click("Neuer Scan")
        tickConsents()
        click("Aufnehmen (AR-geführt)")
        // Reaching the AR screen's counter text shows that the AR button led there.
        waitFor("0 Fotos · Ziel 30")
    }

    @Test
    fun twelvePickedPhotosAreZippedCreatedAndUploaded() {
        val email = openForm()
        // The "Raum" pill makes the scan a room, and the only text field then takes the title.
        click("Raum")
        compose.onNode(hasSetTextAction()).performTextInput("Wohnzimmer")
        // The first switch is the one that ends up as scan.people.
        byRole(Role.Switch)[0].performScrollTo().performClick()
        tickConsents()
        // Eleven photos are refused before anything reaches the server, as the next assertion
        // checks.
        pick(11)
        waitFor("Zu wenige Fotos — wähle mindestens 12 aus (empfohlen 20–40).")
        assertTrue(scansOf(email).isEmpty())

        // Twelve readable photos plus one unreadable one: the unreadable photo is skipped, so both
        // the photo count and the zip entries come to 12.
        pick(12, unreadable = 1)
        waitFor("Wohnzimmer")
        waitFor("Raum-Scan")
        waitFor("Die GPU nimmt sich deinen Scan, sobald sie frei ist.")
        val scan = scansOf(email).single()
        assertEquals("Wohnzimmer", scan.title)
        assertEquals("room", scan.kind)
        assertTrue(scan.people)
        assertTrue(scan.consent)
        assertEquals(12, scan.photoCount)
        assertEquals(12, scan.zipEntries)
    }

    @Test
    fun retryAfterAFailedPhotoUploadCreatesNoSecondScan() {
        val email = openForm()
        tickConsents()
        // A 10-byte limit makes the photo upload fail. The message shown is the same size text
        // used for videos.
        server.maxUploadBytes = 10
        try {
            pick(12)
            waitFor("Das Video ist zu groß (max. ~95 MB). Nimm kürzer auf.")
        } finally {
            server.maxUploadBytes = 95L * 1024 * 1024
        }
        // The retry runs with the normal limit and reuses the scan made by the failed attempt.
        // single() proves no second scan exists.
        click("Erneut versuchen")
        waitFor("Objekt-Scan")
        assertEquals(12, scansOf(email).single().photoCount)
    }

    @Test
    fun videoScreenAsksForTheCameraAndOutlivesItsUpload() {
        val email = openForm()
        tickConsents()
        // Clicking "Aufnehmen" asks for CAMERA and nothing else, as the next assertions check.
        click("Aufnehmen")
        waitFor("rundum braucht die Kamera für die Aufnahme.")
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The recorder's finish uploads the screen's draft (no camera here to record with); the
        // screen, still shown and recomposed by the permission answer, closes nothing after it.
        val file = recording()
        var uploaded: String? = null
        val phases = mutableListOf<CapturePhase>()
        // The arguments are the recording in a one-slot array, an empty scan-id slot, the
        // container, the draft the form left in pendingDraft, the uploaded callback, and a phase
        // callback collecting every phase.
        await { captureScreenUpload(arrayOf(file), arrayOfNulls(1), container, container.pendingDraft!!, { uploaded = it }) { phases += it } }
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Ohne Kamera-Freigabe kann rundum nicht aufnehmen.")
        compose.onNodeWithText("Was scannst du?").assertDoesNotExist()
        val scan = scansOf(email).single()
        assertEquals(scan.id, uploaded)
        assertEquals("video", scan.upload)
        // The last phase reports all 2048 of 2048 bytes sent. After that the recording is deleted
        // and pendingDraft is cleared.
        assertEquals(CapturePhase.Uploading(2048, 2048), phases.last())
        assertFalse(file.exists())
        assertNull(container.pendingDraft)
    }

    @Test
    fun tooLargeVideoIsDroppedAndNotRetried() {
        signedInAccount()
        val file = recording()
        val captured = arrayOf<File?>(file)
        var phase: CapturePhase? = null
        // A limit of 100 bytes is below the 2048-byte recording, so the upload is refused.
        server.maxUploadBytes = 100
        try {
            await { captureScreenUpload(captured, arrayOfNulls(1), container, draft, {}) { phase = it } }
        } finally {
            server.maxUploadBytes = 95L * 1024 * 1024
        }
        // fileKept = false means nothing is kept to retry: the slot is cleared to null and the
        // file is gone.
        assertEquals(CapturePhase.Failed("Das Video ist zu groß (max. ~95 MB). Nimm kürzer auf.", fileKept = false), phase)
        assertNull(captured[0])
        assertFalse(file.exists())
    }

    @Test
    fun alreadyUploadedVideoCountsAsDone() {
        signedInAccount()
        val first = recording()
        val scanId = arrayOfNulls<String>(1)
        // The first call fills scanId[0]. The second passes the same slot with a new recording,
        // and its uploaded callback gets that same id.
        await { captureScreenUpload(arrayOf(first), scanId, container, draft, {}) {} }
        val second = recording()
        var uploaded: String? = null
        await { captureScreenUpload(arrayOf(second), scanId, container, draft, { uploaded = it }) {} }
        assertEquals(scanId[0], uploaded)
    }

    @Test
    fun arUploadSendsOnlyTheKeptPhotos() {
        val email = signedInAccount()
        val context = compose.activity
        val controller = ArCaptureController(context, objectMode = true)
        // Fourteen shots are made, and drop(2) below hands only the last 12 to the upload. The zip
        // count of 12 shows that the dropped shots are not sent.
        val shots = (1..14).map { File(context.cacheDir, "ar-test/img_%04d.jpg".format(it)).apply { parentFile!!.mkdirs(); writeText("Foto $it") } }
        var uploaded: String? = null
        // The phase starts at Review, the state from which this upload is triggered.
        val phase = mutableStateOf<ArPhase>(ArPhase.Review)
        await {
            arGuidedCaptureScreenUpload(
                arrayOfNulls(1), intArrayOf(0), arrayOfNulls(1), container, draft, controller, { uploaded = it },
                mutableStateOf(shots.drop(2)), phase, context,
            )
        }
        val scan = scansOf(email).single()
        assertEquals(scan.id, uploaded)
        assertEquals(12, scan.zipEntries)
        assertEquals(12, scan.photoCount)
    }

    @Test
    fun reviewUploadsNoFewerShotsThanTheMinimum() {
        val shots = (1..12).map { File(compose.activity.cacheDir, "review/img_%04d.jpg".format(it)).apply { parentFile!!.mkdirs(); writeText("Foto $it") } }
        // The object-mode minimum is the value ReviewPane checks against.
        val minimum = ArCaptureController(compose.activity, objectMode = true).minimum
        compose.activity.setContent { ReviewPane(shots, minimum, onMore = {}, onUpload = { _, _ -> }) }
        // Twelve kept shots meet the minimum, so the button is on.
        compose.onNodeWithText("Hochladen (12 behalten)").assertIsEnabled()
        // The first clickable node removes one shot. Eleven then fall below the minimum, so the
        // button turns off.
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.onNodeWithText("Hochladen (11 behalten)").assertIsNotEnabled()
    }

    @Test
    fun arScreenWithoutARCoreFailsWithAText() {
        // The camera is granted first, so the failure text comes from the missing ARCore and not
        // from the permission.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        container.pendingDraft = draft
        var closed = false
        // The draft is placed in pendingDraft beforehand. "Schließen" must reach onBack, which
        // sets closed.
        compose.activity.setContent { ARGuidedCaptureScreen(container, onBack = { closed = true }, onFinished = {}) }
        waitFor("Nimm stattdessen ein Video oder Fotos auf.", substring = true)
        click("Schließen")
        assertTrue(closed)
    }

    @Test
    fun arControllerGeometryAndFinish() {
        // Quaternions are built from half angles: deg·PI/360 is half of deg in radians. yaw turns
        // about the y axis and pitch about the x axis.
        fun yaw(deg: Double) = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, sin(deg * PI / 360).toFloat(), 0f, cos(deg * PI / 360).toFloat()))
        fun pitch(deg: Double) = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(sin(deg * PI / 360).toFloat(), 0f, 0f, cos(deg * PI / 360).toFloat()))
        assertEquals(0.0, ArCaptureController.headingFromPose(yaw(0.0)), 0.01)
        // A yaw of −90° gives a heading of 90° and +90° gives 270°, so the heading is the negated
        // yaw taken modulo 360.
        assertEquals(90.0, ArCaptureController.headingFromPose(yaw(-90.0)), 0.01)
        assertEquals(270.0, ArCaptureController.headingFromPose(yaw(90.0)), 0.01)
        // 95 gives segment 3 and 359.9 gives segment 11, which fits twelve 30° segments (95 / 30 =
        // 3.17).
        assertEquals(3, ArCaptureController.segmentFor(95.0))
        assertEquals(11, ArCaptureController.segmentFor(359.9))
        // Pitch 30° falls in band 2, 10° in band 1 and −30° in band 0.
        assertEquals(2, ArCaptureController.bandFromPose(pitch(30.0)))
        assertEquals(1, ArCaptureController.bandFromPose(pitch(10.0)))
        assertEquals(0, ArCaptureController.bandFromPose(pitch(-30.0)))
        // The distance wraps around 0: from 350 to 10 is 20, not 340. The largest possible value
        // is 180.
        assertEquals(20.0, ArCaptureController.angularDistanceDeg(350.0, 10.0), 1e-9)
        assertEquals(180.0, ArCaptureController.angularDistanceDeg(0.0, 180.0), 1e-9)
        val controller = ArCaptureController(compose.activity, objectMode = true)
        // The count only grows from camera frames, which this machine has none of.
        val count = ArCaptureController::class.java.getDeclaredField("count\$delegate").apply { isAccessible = true }
            .get(controller) as MutableIntState
        // The controller's delegated count is stored in a private field named "count$delegate".
        // Setting its MutableIntState by reflection shows canFinish flipping between 11 and 12.
        count.intValue = 11
        assertFalse(controller.canFinish)
        count.intValue = 12
        assertTrue(controller.canFinish)
    }
}

package ev.mana.rundum.android

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.rundum.android.di.AppContainer
import ev.mana.stubs.StandIns
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app as it starts (RundumApp, then MainActivity) against the stand-ins of stubs/. */
@RunWith(AndroidJUnit4::class)
abstract class RundumTestBase {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val container: AppContainer get() = ApplicationProvider.getApplicationContext<RundumApp>().container
    val auth get() = StandIns.auth
    val server get() = StandIns.scans

    /** A device without the Play Store: ARCore's check finds no install service to bind. */
    @Before
    fun noPlayStore() = shadowOf(compose.activity.application)
        .declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE")

    fun newEmail() = "u-${UUID.randomUUID().toString().take(8)}@example.org"

    /** A verified account (new unless [email] is given), signed in through the app's AuthClient. */
    fun signedInAccount(email: String = newEmail()): String {
        auth.addAccount(email, "geheim123")
        await { container.auth.signIn(email, "geheim123") }
        return email
    }

    /**
     * Runs [block] off the main thread while the main looper keeps going, since the app's own
     * coroutines on the main thread may hold what [block] waits for.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> await(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        waitUntil { call.isCompleted }
        return call.getCompleted()
    }

    /** Waits for [condition] while the main looper and the compositions run, as on a device. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            condition()
        }
    }

    fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 10_000) {
        waitUntil(timeoutMillis) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))

    /** Scrolls to the first node with [text] (where it scrolls) and clicks it. */
    fun click(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}

package ev.mana.rundum.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.rundum.android.di.AppContainer
import ev.mana.stubs.StandIns
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith

/** The app as it starts (RundumApp, then MainActivity) against the stand-ins of stubs/. */
@RunWith(AndroidJUnit4::class)
abstract class RundumTestBase {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val container: AppContainer get() = (compose.activity.application as RundumApp).container
    val auth get() = StandIns.auth
    val server get() = StandIns.scans

    /** A fresh verified account, signed in through the app's AuthClient. */
    fun signedInAccount(): String {
        val email = "u-${UUID.randomUUID().toString().take(8)}@example.org"
        auth.addAccount(email, "geheim123")
        runBlocking { container.auth.signIn(email, "geheim123") }
        return email
    }

    fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 10_000) {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))

    /** Scrolls to the first node with [text] (where it scrolls) and clicks it. */
    fun click(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}

package ev.mana.rundum.android.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Releases the keep-screen-on flag so an exiting capture screen can sleep again. */
class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    /**
     * Clears the flag unconditionally, even if something else also set it.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}

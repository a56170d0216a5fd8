/*
 * Builds the app-wide AppContainer at process start, then runs its auth bootstrap on a background
 * coroutine without waiting.
 */
package ev.mana.rundum.android

import android.app.Application
import ev.mana.rundum.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RundumApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Bootstrap authentication in the background.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // The scope is never kept or cancelled, so bootstrap outlives any activity.
            container.auth.bootstrap()
        }
    }
}

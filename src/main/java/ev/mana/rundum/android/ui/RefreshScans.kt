package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.di.AppContainer

private suspend fun refreshScans(
    refreshing: MutableState<Boolean>,
    container: AppContainer,
    scans: MutableState<List<ScanDto>>,
    error: MutableState<String?>,
) {
    // The flag is set before the reload starts and cleared only after it returns.
    refreshing.value = true
    reload(container, scans, error)
    refreshing.value = false
}

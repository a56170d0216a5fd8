package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.di.AppContainer

/** Reloads the scan with the given id into [scan], reporting problems via [loadError]. */
internal suspend fun reloadScan(
    container: AppContainer,
    scanId: String,
    scan: MutableState<ScanDto?>,
    loadError: MutableState<String?>,
) {
    // Thin wrapper that passes every argument unchanged to scanDetailScreenReload, which does the
    // loading and sets any error.
    scanDetailScreenReload(container, scanId, scan, loadError)
}

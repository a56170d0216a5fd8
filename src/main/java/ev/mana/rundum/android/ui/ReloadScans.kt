package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.di.AppContainer

/**
 * Same reload as refreshScans, but leaves the refreshing flag untouched.
 */
private suspend fun reloadScans(
    container: AppContainer,
    scans: MutableState<List<ScanDto>>,
    error: MutableState<String?>,
) = reload(container, scans, error)

/*
 * Revokes a scan's sharing through the splat service and stores the returned scan, clearing any
 * old error first and reporting failures through actionError.
 */
package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.di.AppContainer

internal suspend fun unshareScan(
    container: AppContainer,
    s: ScanDto,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    scan: MutableState<ScanDto?>,
) {
    busy.value = true
    actionError.value = null
    try {
        scan.value = container.splat.unshare(s.id)
    } catch (e: Exception) {
        // Server errors show their German message, and any other exception gets a fixed fallback
        // text.
        actionError.value = (e as? SplatHttpException)?.germanMessage() ?: "Widerrufen hat nicht geklappt."
    }
    busy.value = false
}

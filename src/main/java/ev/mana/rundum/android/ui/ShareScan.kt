/*
 * Shares a scan through the splat service, stores the returned scan and puts its share link into
 * the dialog state, with busy set around the call.
 */
package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.di.AppContainer

internal suspend fun shareScan(
    container: AppContainer,
    s: ScanDto,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    scan: MutableState<ScanDto?>,
    shareDialogLink: MutableState<String?>,
) {
    busy.value = true
    actionError.value = null
    try {
        scan.value = container.splat.share(s.id)
        // Read from the scan just stored, so this is null when that scan has no share URL.
        shareDialogLink.value = scan.value?.shareUrl
    } catch (e: Exception) {
        actionError.value = (e as? SplatHttpException)?.germanMessage() ?: "Teilen hat nicht geklappt."
    }
    busy.value = false
}

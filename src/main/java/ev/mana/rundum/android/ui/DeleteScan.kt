package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState

import ev.mana.rundum.android.di.AppContainer

/** Deletes the scan and calls [onDeleted]; on failure an error message is shown instead. */
internal suspend fun deleteScan(
  container: AppContainer,
  scanId: String,
  onDeleted: () -> Unit,
  busy: MutableState<Boolean>,
  actionErr: MutableState<String?>,
) {
  busy.value = true
  // If the delete call fails, onDeleted never runs and busy is cleared before returning.
  try {
    container.splat.delete(scanId)
  } catch (t: Exception) {
    actionErr.value = "Löschen hat nicht geklappt — noch einmal versuchen."
    busy.value = false
    return
  }
  // A failure in onDeleted shows the same message, even though the delete call returned.
  try {
    onDeleted()
  } catch (t: Exception) {
    actionErr.value = "Löschen hat nicht geklappt — noch einmal versuchen."
  }
  busy.value = false
}

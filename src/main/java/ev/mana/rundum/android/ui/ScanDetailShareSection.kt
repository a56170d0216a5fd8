/*
 * Renders the share block of the scan detail card, choosing between two layouts by whether the
 * scan has a share token. Creating and revoking a link run in coroutines launched on the given
 * scope through shareScan and unshareScan, which receive the shared busy, error and scan states.
 * The share button only writes the URL into the dialog state, so any dialog is left to whoever
 * reads that state. The busy state disables the create and revoke buttons while an action is
 * running.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The share block of the scan detail card.
 *
 *  - no link yet → explains what a public link does and offers to create it;
 *    this only works once the scan is viewable, otherwise a note says so.
 *  - a link exists → shows it, a share button that opens the link dialog,
 *    and a button that removes the link again.
 */
@Composable
internal fun ColumnScope.ScanDetailShareSection(
    scan: ScanDto,
    scope: CoroutineScope,
    container: AppContainer,
    busyState: MutableState<Boolean>,
    actionErrorState: MutableState<String?>,
    scanState: MutableState<ScanDto?>,
    shareDialogLinkState: MutableState<String?>,
) {
  Text(
    text = "Teilen",
    style = MaterialTheme.typography.titleSmall,
    fontWeight = FontWeight.SemiBold)
  Spacer(Modifier.height(6.dp))
  if (scan.shareToken == null) {
    Text(
      text = "Erzeugt einen öffentlichen Link: Wer ihn hat, kann die 3D-Szene ansehen — ohne Konto. Du kannst das jederzeit widerrufen.",
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(10.dp))
    // Creating a link needs an idle UI and a viewable scan; for example busy=false with
    // viewable=false leaves the button disabled, and the note below explains why.
    val enabled = !busyState.value && scan.viewable
    OutlinedButton(
      onClick = {
        scope.launch {
          shareScan(container, scan, busyState, actionErrorState, scanState, shareDialogLinkState)
        }
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = enabled) {
      Text("Öffentlichen Link erzeugen")
    }
    if (!scan.viewable) {
      Spacer(Modifier.height(4.dp))
      Text(
        text = "Teilen geht, sobald die Vorschau berechnet ist.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  } else {
    // A token without a URL shows empty text instead of failing on null.
    Text(
      text = scan.shareUrl ?: "",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.height(10.dp))
    // Both buttons use weight(1f), so they split the row width equally around the 8dp spacer.
    Row {
      // shareUrl may be null, and a tap then leaves the dialog state null.
      OutlinedButton(
        onClick = {
          shareDialogLinkState.value = scan.shareUrl
        },
        modifier = Modifier.weight(1f)) {
        Text("Teilen")
      }
      Spacer(Modifier.size(8.dp))
      // Revoking is gated only on the busy state, not on viewable.
      val enabled = !busyState.value
      OutlinedButton(
        onClick = {
          scope.launch {
            unshareScan(container, scan, busyState, actionErrorState, scanState)
          }
        },
        modifier = Modifier.weight(1f),
        enabled = enabled) {
        Text("Widerrufen")
      }
    }
  }
}

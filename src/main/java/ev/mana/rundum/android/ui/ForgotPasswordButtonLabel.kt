/*
 * Renders label text in a row: an ellipsis while busy is true, the send-link text otherwise.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ForgotPasswordButtonLabel(busy: MutableState<Boolean>) {
    val label = if (busy.value) "…" else "Link senden"
    Text(label)
}

/*
 * Shows an ellipsis instead of the "Registrieren" label while busy is true.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SignUpButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "…" else "Registrieren")
}

/*
 * Composes the German upload label, which includes the kept-file count fixed when this object is
 * built.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReviewPaneKeptLabel(private val keptCount: Int) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) = Text(
        text = "Hochladen ($keptCount behalten)",
    )
}

/*
 * Holds two fixed Compose blocks for a scan list screen: an 8 dp spacer item for a lazy list and a
 * button row with an add icon and a "Neuer Scan" label.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsScanListScreen {
    /**
     * The LazyItemScope receiver lets this spacer be passed directly as item content in a lazy
     * list, adding 8 dp of vertical space.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    /**
     * The label uses the theme's titleMedium style, and the null contentDescription leaves the
     * text as the only spoken label.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = "Neuer Scan",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/*
 * Holds fixed Compose content blocks for a scan detail screen: German button labels for export,
 * share, revoke, delete, confirm and cancel, a deletion dialog title and message, and a white
 * close icon. Each value is a lambda with no parameters, so one instance is created once and
 * shared on every recomposition. Blocks with a RowScope receiver fit Row-scoped slots such as the
 * content of Material3 buttons. Blocks with no receiver fit plain () -> Unit slots.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsScanDetailScreen {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Exportieren",
        )
    }

    /**
     * The icon's contentDescription is null, so accessibility services skip it and read only the
     * "Teilen" text; the 6 dp spacer separates icon and label.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(
            text = "Teilen",
        )
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Widerrufen",
        )
    }

    /**
     * This gap is 8 dp, while the share block uses 6 dp; each is set separately, so changing one
     * leaves the other as it is.
     */
    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = "Scan löschen",
        )
    }

    /**
     * The error color is read from MaterialTheme when the block composes, so it follows whatever
     * colorScheme is current; lambda-9 repeats this block exactly.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ja, endgültig löschen",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abbrechen",
        )
    }

    /**
     * No receiver here, unlike the button blocks, so it fits title or text slots typed as () ->
     * Unit.
     */
    internal val `lambda-7`: @Composable () -> Unit = {
        Text(
            text = "Scan löschen?",
        )
    }

    internal val `lambda-8`: @Composable () -> Unit = {
        Text(
            text = "Bist du sicher? Diese Aktion kann nicht rückgängig gemacht werden.",
        )
    }

    internal val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ja, endgültig löschen",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abbrechen",
        )
    }

    internal val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abbrechen",
        )
    }

    internal val `lambda-12`: @Composable () -> Unit = {
        Text(
            text = "Löschen?",
        )
    }

    /**
     * Unlike the other icons, this one has a spoken description because it has no text label; the
     * white tint ignores the theme, so it stands out only on a dark background.
     */
    internal val `lambda-13`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Schließen",
            tint = Color.White,
        )
    }
}

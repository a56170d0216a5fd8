/*
 * Draws one lazy-list row: looks up the scan at index, remembers a click action for it, shows its
 * card, then adds a 10 dp gap.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.di.AppContainer

internal class ScanItemContent(
    private val items: List<ScanDto>,
    private val container: AppContainer,
    private val onOpenScan: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val scan = items[index]
        // Keep the same click action across recompositions while callback and scan are unchanged
        val onClick = remember(onOpenScan, scan) { OpenScanAction(onOpenScan, scan) }
        ScanCard(scan, container, onClick)
        // The gap follows every card, the last one included.
        Spacer(Modifier.height(10.dp))
    }
}

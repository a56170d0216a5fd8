/*
 * Zero-argument callback that passes the captured scan's id to onOpenScan when invoked.
 */
package ev.mana.rundum.android.ui

import ev.mana.rundum.android.data.ScanDto

internal class OpenScanAction(
    private val onOpenScan: (String) -> Unit,
    private val scan: ScanDto,
) : () -> Unit {
    override fun invoke() {
        onOpenScan(scan.id)
    }
}

/*
 * Wraps a scan list; absent items decode as empty.
 */
package ev.mana.rundum.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ScansResponse(val items: List<ScanDto> = emptyList())

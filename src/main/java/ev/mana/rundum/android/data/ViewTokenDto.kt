/*
 * View token and path; a missing ttlSeconds decodes as 600.
 */
package ev.mana.rundum.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ViewTokenDto(val token: String, val path: String, val ttlSeconds: Int = 600)

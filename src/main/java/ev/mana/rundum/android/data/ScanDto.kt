/*
 * Holds one scan record decoded with kotlinx.serialization, where every field but id has a default
 * so missing keys still decode, and derives display text and state flags from the raw strings.
 */
package ev.mana.rundum.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ScanDto(
    val id: String,
    val title: String? = null,
    val kind: String = "object",
    val status: String = "created",
    val stage: String? = null,
    val progress: Double = 0.0,
    val error: String? = null,
    val hasPreview: Boolean = false,
    val hasFinal: Boolean = false,
    val hasPoster: Boolean = false,
    val previewReadyAt: String? = null,
    val completedAt: String? = null,
    val shareToken: String? = null,
    val sharedAt: String? = null,
    val videoDeleted: Boolean = false,
    val metrics: JsonElement? = null,
    val zeigtErkennbarePersonen: Boolean = false,
    val dritteEinwilligungDokumentiert: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Only "queued" and "processing" count as active, so "created" and any unknown status are
     * inactive.
     */
    val isActive: Boolean get() = status == "queued" || status == "processing"
    val viewable: Boolean get() = hasPreview || hasFinal
    /**
     * A null or blank title falls back to the kind label: kind "room" gives "Raum-Scan", and any
     * other kind gives "Objekt-Scan".
     */
    val displayTitle: String get() = title?.takeIf { it.isNotBlank() } ?: "${kindLabel}-Scan"
    val kindLabel: String get() = if (kind == "room") "Raum" else "Objekt"
    /**
     * Null without a share token; otherwise the token is appended to a fixed base path.
     */
    val shareUrl: String? get() = shareToken?.let { "https://scans.example/s/$it" }
}

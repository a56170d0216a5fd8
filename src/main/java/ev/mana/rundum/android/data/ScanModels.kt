/*
 * Maps raw backend codes to German display text: stage codes go through a private table with a
 * generic fallback, and statusLabel chooses a text per status, consulting the stage only while
 * processing without a preview.
 */
package ev.mana.rundum.android.data

/** Übersetzungs-Tabellen für die Rohcodes des Backends. */
private val STAGE_LABELS: Map<String, String> = mapOf(
    "download" to "Video wird geholt",
    "extract" to "Einzelbilder aus dem Video lesen",
    "sfm" to "Kamera-Posen berechnen",
    "train_preview" to "Vorschau trainieren",
    "preview_upload" to "Vorschau bereitstellen",
    "train_final" to "Finale Qualität trainieren",
    "compress" to "Szene komprimieren",
)

/**
 * Public because SplatHttpException.germanMessage looks codes up here; it also reads "too_large"
 * with getValue for HTTP 413, so dropping that key makes it throw.
 */
val SPLAT_ERROR_MESSAGES: Map<String, String> = mapOf(
    "limit_active" to "Du hast schon mehrere Scans in Arbeit. Warte, bis einer fertig ist, oder lösche einen.",
    "limit_daily" to "Tageslimit erreicht — morgen geht es weiter.",
    "too_large" to "Das Video ist zu groß (max. ~95 MB). Nimm kürzer auf.",
    "too_few_photos" to "Zu wenige Fotos — es braucht mindestens 12. Wähle mehr aus.",
    "too_many_photos" to "Zu viele Fotos — höchstens 200 sind erlaubt. Wähle weniger aus.",
    "unsupported_media_type" to "Dieses Videoformat wird nicht unterstützt.",
    "already_uploaded" to "Für diesen Scan wurde schon ein Video hochgeladen.",
    "content_length_required" to "Upload ohne Größenangabe — bitte noch einmal versuchen.",
    "not_found" to "Scan nicht gefunden.",
)

/**
 * Null and unmapped stage codes share the fallback text.
 */
fun stageLabel(stage: String?): String = stage?.let { STAGE_LABELS[it] } ?: "Wird berechnet"

/**
 * Unknown statuses are shown as their raw code.
 */
fun statusLabel(scan: ScanDto): String = when (scan.status) {
    "created" -> "Video fehlt noch"
    "queued" -> "In Warteschlange"
    "processing" -> if (scan.hasPreview) "Vorschau da · Finale Qualität läuft" else stageLabel(scan.stage)
    "done" -> "Fertig"
    "failed" -> "Fehlgeschlagen"
    else -> scan.status
}

package ev.mana.rundum.android.data

/** Ein mana-splat-Fehlerresponse: [code] ist der Fehlercode aus dem API-Body (sonst null). */
class SplatHttpException(
    val status: Int,
    val code: String?,
    body: String,
) : RuntimeException("mana-splat $status${code?.let { " ($it)" } ?: ""}: ${body.take(160)}") {
    /** Deutscher Nutzertext. */
    fun germanMessage(): String = code?.let { SPLAT_ERROR_MESSAGES[it] } ?: when (status) {
        // A mapped code wins. An unmapped 413 reuses the too_large text.
        413 -> SPLAT_ERROR_MESSAGES.getValue("too_large")
        429 -> "Limit erreicht — bitte später noch einmal."
        else -> "Server-Fehler ($status) — bitte später noch einmal."
    }
}

package ev.mana.rundum.android.ui

/**
 * Sealed, so a when over the phase must handle every case; progress phases carry their own counts.
 */
sealed interface ArPhase {
    /** Capture in progress. */
    data object Capturing : ArPhase

    /** Reviewing the captured shots. */
    data object Review : ArPhase

    /** Packaging progress: items done out of total. */
    data class Zipping(val done: Int, val total: Int) : ArPhase

    /** Upload progress: bytes sent out of total. */
    data class Uploading(val sent: Long, val total: Long) : ArPhase

    /** Something went wrong. */
    data class Failed(val message: String) : ArPhase
}

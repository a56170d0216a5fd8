package ev.mana.rundum.android.ui

/** Progress of the zip → upload pipeline. */
internal sealed interface PhotoPhase {
    data class Failed(val message: String) : PhotoPhase
    data class Uploading(val sent: Long, val total: Long) : PhotoPhase
    /**
     * Zipping counts in Int, while Uploading uses Long so byte totals can exceed Int range.
     */
    data class Zipping(val done: Int, val total: Int) : PhotoPhase
}

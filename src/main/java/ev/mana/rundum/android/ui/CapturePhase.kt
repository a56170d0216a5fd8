/*
 * Capture screen states: idle, recording, uploading with sent and total counts, or failed with a
 * message and a fileKept flag.
 */
package ev.mana.rundum.android.ui

internal sealed interface CapturePhase {
    data object Idle : CapturePhase
    data object Recording : CapturePhase
    data class Uploading(val sent: Long, val total: Long) : CapturePhase
    data class Failed(val message: String, val fileKept: Boolean) : CapturePhase
}

package ev.mana.rundum.android

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README), not one of the tests: RundumApp, then MainActivity, against the stand-ins;
 * prints the texts of the first screen and saves it as target/rundum-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RundumStart : RundumTestBase() {
    @Test
    fun start() {
        waitFor("Deine Scans")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        val png = File("target/rundum-start.png")
        val screen = compose.activity.window.decorView.drawToBitmap()
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirm gespeichert: ${png.absolutePath}")
    }
}

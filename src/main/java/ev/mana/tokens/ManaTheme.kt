package ev.mana.tokens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The mana colour worlds: each a [primary] colour, and a lighter one for dark mode. */
enum class ManaTheme(val id: String, val label: String, val primary: Color, val primaryDark: Color) {
    SPEKTRUM("spektrum", "Spektrum", Color(0xFF5B4CF0), Color(0xFFB9B0FF)),
    WALD("wald", "Wald", Color(0xFF2E7D4F), Color(0xFF8FD6A8)),
    MEER("meer", "Meer", Color(0xFF0B6E99), Color(0xFF84CFF0)),
    GLUT("glut", "Glut", Color(0xFFB5461A), Color(0xFFFFB08A)),
    ;

    companion object {
        /** The world with [id], or [SPEKTRUM] for an unknown one. */
        fun byId(id: String?): ManaTheme = entries.firstOrNull { it.id == id } ?: SPEKTRUM
    }
}

/** Corner radii. */
object Radius {
    val shapeLg = RoundedCornerShape(16.dp)
}

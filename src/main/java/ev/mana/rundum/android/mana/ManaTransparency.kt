/*
 * Holds a fixed list of credit entries and renders them as a collapsible Compose panel. Tapping
 * the header flips a remembered expanded flag. When expanded, the panel shows the intro text, then
 * walks the section table in order, filters the entry list by each category and skips sections
 * with no entries. Each entry shows its name, an optional license and description or fallback
 * text, and opens its url through the platform URI handler when tapped. The section table sets the
 * order of the sections, and the entry list sets the order within each section.
 */
package ev.mana.rundum.android.mana

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Credits & transparency: what the app stands on.
 */
data class ManaCredit(
    /** "framework" | "library" | "infra" | "saas-exception" */
    val category: String,
    val name: String,
    /** What we use it for, shown in the panel. */
    val description: String? = null,
    val license: String? = null,
    val url: String? = null,
    /** Fallback text, shown when there is no description. */
    val why: String? = null
)

/**
 * Shown first when the panel is expanded, above all section headings.
 */
const val MANA_TRANSPARENZ_INTRO: String =
    "rundum ist quelloffen (AGPL-3.0). Danke an die offenen Projekte, auf denen die App steht — hier liegt offen, worauf sie läuft."

/** Credits shown in the panel, grouped by category. */
val MANA_TRANSPARENZ_ENTRIES: List<ManaCredit> = listOf(
    ManaCredit(
        category = "framework",
        name = "Jetpack Compose",
        description = "UI-Toolkit der Android-Apps",
        license = "Apache-2.0",
        url = "https://developer.android.com/jetpack/compose"
    ),
    ManaCredit(
        category = "framework",
        name = "Kotlin",
        description = "Sprache der Android-Apps",
        license = "Apache-2.0",
        url = "https://kotlinlang.org"
    ),
    ManaCredit(
        category = "library",
        name = "AndroidX / Jetpack",
        description = "Compose, Lifecycle, Activity, Navigation, Core.",
        license = "Apache-2.0",
        url = "https://developer.android.com/jetpack"
    ),
    ManaCredit(
        category = "library",
        name = "CameraX",
        description = "Video-Aufnahme (Rundum-Scan).",
        license = "Apache-2.0",
        url = "https://developer.android.com/media/camera/camerax"
    ),
    ManaCredit(
        category = "library",
        name = "Coil",
        description = "Bild-Laden (Konto-Avatar).",
        license = "Apache-2.0",
        url = "https://coil-kt.github.io/coil/"
    ),
    ManaCredit(
        category = "library",
        name = "DataStore",
        description = "Einstellungen.",
        license = "Apache-2.0",
        url = "https://developer.android.com/topic/libraries/architecture/datastore"
    ),
    ManaCredit(
        category = "library",
        name = "kotlinx",
        description = "Coroutines, Serialization, DateTime.",
        license = "Apache-2.0",
        url = "https://github.com/Kotlin"
    ),
    ManaCredit(
        category = "library",
        name = "Ktor",
        description = "REST-Client.",
        license = "Apache-2.0",
        url = "https://ktor.io"
    ),
    ManaCredit(
        category = "library",
        name = "mana-kotlin (core · ui · tokens)",
        description = "Eigene geteilte mana-Bausteine (Auth, UI, Farbwelten).",
        license = "AGPL-3.0",
        url = "https://git.example/dev"
    ),
    ManaCredit(
        category = "infra",
        name = "mana-splat (selbst gehostet)",
        description = "3D-Berechnung (Gaussian Splatting) läuft auf vereinseigener GPU-Hardware; Speicher (MinIO) auf Vereins-Servern. Rohvideos werden nach der Berechnung automatisch gelöscht.",
        license = "AGPL-3.0",
        url = "https://verein.example"
    ),
    ManaCredit(
        category = "saas-exception",
        name = "Cloudflare (Tunnel/Edge)",
        license = "proprietär",
        url = "https://www.cloudflare.com",
        why = "Die Dienste sind über Cloudflare-Tunnel erreichbar (Erreichbarkeit/Schutz). Siehe COMPLIANCE.md."
    )
)

/**
 * Maps each category key to its heading, and the list order is the order the sections are drawn
 * in. Keys are compared to ManaCredit.category with exact string equality, so an entry whose
 * category is missing here or spelled differently is never shown. For example, the entry with
 * category "infra" appears under the third heading.
 */
private val MANA_TRANSPARENZ_SECTIONS: List<Pair<String, String>> = listOf(
    "framework" to "Frameworks",
    "library" to "Bibliotheken",
    "infra" to "Dienste (selbst gehostet)",
    "saas-exception" to "Bewusst externe Dienste"
)

/** Collapsible credits & transparency panel. */
@Composable
fun ManaTransparencySection() {
    // Captured by the entry click lambdas below to open an entry's url.
    val uriHandler = LocalUriHandler.current
    // The panel starts collapsed. remember keeps the flag across recompositions but not once this
    // composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // clickable comes before padding, so the touch area covers the vertical padding too and
        // the whole header row is tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the remaining width, which pushes the arrow to the
            // row's end.
            Text(
                "Danke & Transparenz",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium
            )
            // The arrow points down when expanded and right when collapsed.
            Text(
                if (expanded) "▾" else "▸",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The intro and sections are only composed while expanded, so a collapsed panel draws
        // nothing below the header.
        if (expanded) {
            Text(
                MANA_TRANSPARENZ_INTRO,
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The loop runs over sections rather than entries, so sections appear in table order
            // whatever order the entries are in.
            for ((cat, title) in MANA_TRANSPARENZ_SECTIONS) {
                // The filter scans the whole entry list once per section on every recomposition.
                // With 11 entries and 4 sections, that is 44 comparisons.
                val items = MANA_TRANSPARENZ_ENTRIES.filter { it.category == cat }
                // This drops the heading for a category that has no entries, so no empty section
                // title is shown.
                if (items.isEmpty()) continue
                Text(
                    title,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.titleSmall
                )
                // Entries within a section keep their order from MANA_TRANSPARENZ_ENTRIES.
                for (c in items) {
                    // The click is enabled only when url is non-null, so an entry without a url
                    // does not react to taps.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = c.url != null) {
                                // The let repeats the null check, so openUri only ever receives a
                                // non-null string.
                                c.url?.let { uriHandler.openUri(it) }
                            }
                            .padding(vertical = 6.dp)
                    ) {
                        // Top alignment keeps the license label level with the first line of the
                        // name if the name wraps.
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                c.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium
                            )
                            // The license label is omitted entirely when the license is null. The
                            // separator dots are part of the label string.
                            if (c.license != null) {
                                Text(
                                    "  ·  ${c.license}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        // Prefer the description, fall back to why.
                        val text = c.description ?: c.why
                        // When both description and why are null, the entry shows only its name
                        // row. The entry with category saas-exception has no description, so its
                        // why text is shown instead.
                        if (text != null) {
                            Text(
                                text,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the form for a new scan: object or room, an optional name, a people switch and two
 * consent checkboxes. From it the user starts a camera capture, a guided AR capture or a gallery
 * import. All form values live in remembered Compose state. Each start path reads them only when
 * it fires, through buildDraft, so the draft always carries the latest edits. All three start
 * buttons stay disabled until both checkboxes are ticked. The gallery path opens the system
 * multi-photo picker, and its result callback enforces MIN_PHOTOS before calling onPhotosPicked.
 */
package ev.mana.rundum.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.ui.ManaCard
import ev.mana.ui.ManaPill
import ev.mana.ui.ManaTopBar

/** Mindestzahl der zu wählenden Fotos. */
private const val MIN_PHOTOS = 12

/** Was und mit welchem Einwilligungs-Stand aufgenommen wird + Foto-Auswahl. */
@Composable
fun NewScanScreen(
    onBack: () -> Unit,
    onStartCapture: (NewScanDraft) -> Unit,
    /** Nur an ARCore-fähigen Geräten angeboten. */
    onStartArCapture: (NewScanDraft) -> Unit,
    onPhotosPicked: (NewScanDraft, List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    // The ARCore check runs once, because remember keeps the result across recompositions. Both
    // the AR hint text and the AR button depend on it.
    val arSupported = remember { isArCoreSupported(context) }

    // The two pills only ever set "object" or "room". The value goes into the draft unchanged, and
    // the description and first recording tip switch on it.
    var kind by remember { mutableStateOf("object") }
    var roomName by remember { mutableStateOf("") }
    var containsPeople by remember { mutableStateOf(false) }
    // This box can be ticked while the people switch is off. buildDraft decides whether it becomes
    // peopleConsent.
    var noPeopleOrConsent by remember { mutableStateOf(false) }
    var processingConsent by remember { mutableStateOf(false) }
    // This flag only controls the error text. It is cleared before each picker launch and again
    // when a large enough selection arrives.
    var tooFewPhotos by remember { mutableStateOf(false) }

    // The people switch plays no part here: both checkboxes must be ticked whether or not people
    // are shown.
    val consentsComplete = noPeopleOrConsent && processingConsent

    // Fotos als Upload-Quelle.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // For example, picking 11 images sets the error flag and passes nothing on, while 12 or
        // more are forwarded. An empty result, as when the picker is dismissed, returns early
        // above, so the flag stays as the button cleared it.
        if (uris.size < MIN_PHOTOS) {
            tooFewPhotos = true
        } else {
            tooFewPhotos = false
            // The draft is built from the form state at the moment the result arrives, not when
            // the picker was opened.
            onPhotosPicked(buildDraft(kind, roomName, containsPeople, noPeopleOrConsent), uris)
        }
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar("Neuer Scan", onBack)

        // The weighted column takes whatever height the top bar and buttons leave over. Long
        // content scrolls inside it while the start buttons stay pinned below.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Text("Was scannst du?", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                ManaPill("Objekt", selected = kind == "object",
                    onClick = { kind = "object" })
                Spacer(Modifier.width(8.dp))
                ManaPill("Raum", selected = kind == "room",
                    onClick = { kind = "room" })
            }
            Spacer(Modifier.height(4.dp))
            Text(
                if (kind == "object")
                    "Ein Ding — Stuhl, Skulptur, Pflanze. Du gehst außen herum."
                else
                    "Ein Innenraum — du stehst drin und schwenkst dich hindurch.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = roomName,
                onValueChange = { roomName = it },
                label = { Text("Name (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(16.dp))
            ManaCard {
                Text("So nimmst du auf", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                // Only the first tip depends on kind. The other three are the same for objects and
                // rooms.
                val tips = listOf(
                    if (kind == "object") "Geh einmal langsam ums Objekt herum — eine volle Runde."
                    else "Geh langsam durch den Raum und schwenke gleichmäßig.",
                    "30–90 Sekunden reichen — länger geht nicht (Upload-Limit ~95 MB), die Aufnahme stoppt bei 90 s automatisch.",
                    "Gleichmäßiges Licht, keine harten Schatten oder Gegenlicht.",
                    "Nicht zu schnell — Bewegungsunschärfe verdirbt die Berechnung.",
                )
                for (tip in tips) {
                    Text("•  $tip", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(containsPeople, onCheckedChange = { containsPeople = it })
                Spacer(Modifier.width(12.dp))
                Text(
                    "In den Aufnahmen sind erkennbare Personen zu sehen.",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(8.dp))
            ConsentRow(
                checked = noPeopleOrConsent,
                onCheckedChange = { noPeopleOrConsent = it },
                text = "In den Aufnahmen sind keine erkennbaren Personen zu sehen — " +
                    "oder alle gezeigten Personen haben in die Aufnahme eingewilligt.",
            )
            ConsentRow(
                checked = processingConsent,
                onCheckedChange = { processingConsent = it },
                text = "Mir ist klar: Die Aufnahmen werden auf Vereins-Hardware zu einer " +
                    "3D-Szene verrechnet und danach automatisch gelöscht. Es bleiben nur " +
                    "die 3D-Szene und ein Vorschaubild.",
            )

            Spacer(Modifier.height(20.dp))
            Text("Wie nimmst du auf?", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Fotos werden meist schärfer als ein Video — dafür brauchst du mehr " +
                    "Aufnahmen: 20–60 scharfe Fotos rundherum mit etwa 70 % Überlappung.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown under the same condition as the AR button, so the guidance never describes a
            // button that is missing.
            if (arSupported) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "AR-Aufnahme (geführt): Halte das Gerät hochkant und umrunde das " +
                        "Objekt in drei Runden — erst eine Runde auf Augenhöhe, dann " +
                        "eine von oben und eine von unten. Fotos je Runde auf gleicher " +
                        "Höhe halten. Eine Abdeckungs-Anzeige aus drei Ringen zeigt dir, " +
                        "welche Seiten und Höhen noch fehlen; vor dem Hochladen kannst " +
                        "du die Fotos noch prüfen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The error uses MIN_PHOTOS in its text, so it stays in step with the check in the
            // picker callback.
            if (tooFewPhotos) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Zu wenige Fotos — wähle mindestens $MIN_PHOTOS aus (empfohlen 20–40).",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // Primärer Pfad: Kamera-Aufnahme.
        Button(
            enabled = consentsComplete,
            onClick = { onStartCapture(buildDraft(kind, roomName, containsPeople, noPeopleOrConsent)) },
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 4.dp),
        ) { Text("Aufnehmen") }
        // Geführte AR-Aufnahme — nur wo ARCore unterstützt wird, sonst fehlt der Eintrag.
        if (arSupported) {
            // Guarded by the same consent condition as the other two buttons, but present at all
            // only when ARCore support was detected.
            OutlinedButton(
                enabled = consentsComplete,
                onClick = { onStartArCapture(buildDraft(kind, roomName, containsPeople, noPeopleOrConsent)) },
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 8.dp),
            ) { Text("Aufnehmen (AR-geführt)") }
        }
        // The gallery button clears the old error before launching, so a previous too-few warning
        // vanishes while the picker is open. ImageOnly limits the picker to images, so videos
        // never reach onPhotosPicked.
        OutlinedButton(
            enabled = consentsComplete,
            onClick = {
                tooFewPhotos = false
                pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 12.dp),
        ) { Text("Fotos aus Galerie wählen") }
    }
}

@Composable
private fun ConsentRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(checked, onCheckedChange)
        // With Top alignment, the 12 dp top padding lowers the first text line next to the
        // checkbox. Longer text wraps below it inside the remaining width.
        Text(text, modifier = Modifier.weight(1f).padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * buildDraft turns the form state into a draft. A blank or whitespace-only name such as "  "
 * becomes null, while any other text is kept as typed. peopleConsent is true only when the switch
 * is on and the box is ticked. With the switch off and the box ticked, it is false.
 */
private fun buildDraft(
    kind: String,
    roomName: String,
    containsPeople: Boolean,
    consented: Boolean,
) = NewScanDraft(
    kind = kind,
    roomName = roomName.takeIf { it.isNotBlank() },
    containsPeople = containsPeople,
    // Einwilligung gilt nur, wenn tatsächlich Personen drin sind.
    peopleConsent = containsPeople && consented,
)

package ev.mana.rundum.android.data

/**
 * What the new-scan form hands on: the kind ("object" or "room"), the optional name, whether
 * recognisable people are in the shots, and whether their consent is documented.
 */
data class NewScanDraft(
    val kind: String,
    val roomName: String?,
    val containsPeople: Boolean,
    val peopleConsent: Boolean,
)

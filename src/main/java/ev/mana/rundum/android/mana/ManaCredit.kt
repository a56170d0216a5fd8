package ev.mana.rundum.android.mana

/** One credited work: category and name, with optional description, license, link and reason. */
data class ManaCredit(
    val category: String,
    val name: String,
    val description: String? = null,
    val license: String? = null,
    val url: String? = null,
    val why: String? = null,
)

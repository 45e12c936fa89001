package za.co.raltevex.urbanflowscholar.screens.settings

/**
 * One document with its status and optional expiry date and note.
 */
internal data class Doc(
    val label: String,
    val status: String,
    val expires: String?,
    val note: String?,
)

package za.co.raltevex.urbanflowscholar.screens.settings

/** An emergency contact. */
internal data class Contact(val id: String, val name: String, val phone: String)

/*
 * Immutable data-class record pairing a key and label with a critical flag and a group name.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

internal data class CheckItem(val key: String, val label: String, val critical: Boolean, val group: String)

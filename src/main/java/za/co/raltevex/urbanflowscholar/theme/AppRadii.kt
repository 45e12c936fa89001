/*
 * Shared corner-radius values as integer constants for cards, buttons and pills.
 */
package za.co.raltevex.urbanflowscholar.theme

object AppRadii {
    const val CARD = 20
    const val BUTTON = 14
    const val PILL = 999
}

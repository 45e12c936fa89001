package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.ui.graphics.Color

/**
 * Palette for the home screen.
 */
object HomeColors {
    /**
     * Values are ARGB; the leading FF keeps every colour fully opaque.
     */
    val Navy = Color(0xFF0B1F4B)
    val Green = Color(0xFF16A34A)
    val GreenBright = Color(0xFF22C55E)
    val GreenSoft = Color(0xFFEAF7EE)
    val Blue = Color(0xFF1E6BFF)
    val Red = Color(0xFFE11D2E)
    val RedSoft = Color(0xFFFDECEC)
    val Bg = Color(0xFFF5F7FB)
    val Tile = Color.White
    val TileBorder = Color(0xFFE6EAF1)
    val Muted = Color(0xFF5B6475)
    val Schedule = Color(0xFF0E2547)
    val ScheduleLine = Color(0xFF2A4573)
}

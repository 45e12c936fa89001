/*
 * Fixed colour constants for the home screen, read directly from one singleton object with no
 * state or call order.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.ui.graphics.Color

/**
 * Palette for the home screen.
 */
object HomeColors {
    /**
     * Hex values are ARGB, so the leading FF byte makes them fully opaque.
     */
    val navy = Color(0xFF0B1F4B)
    val green = Color(0xFF16A34A)
    val greenBright = Color(0xFF22C55E)
    val greenSoft = Color(0xFFEAF7EE)
    val blue = Color(0xFF1E6BFF)
    val red = Color(0xFFE11D2E)
    val redSoft = Color(0xFFFDECEC)
    val bg = Color(0xFFF5F7FB)
    val tile = Color.White
    val tileBorder = Color(0xFFE6EAF1)
    val muted = Color(0xFF5B6475)
    val schedule = Color(0xFF0E2547)
    val scheduleLine = Color(0xFF2A4573)
}

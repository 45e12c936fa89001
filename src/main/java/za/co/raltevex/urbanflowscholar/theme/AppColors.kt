/*
 * Fixed Compose colour palette where tier and status colours reuse base entries, plus a tier-name
 * lookup.
 */
package za.co.raltevex.urbanflowscholar.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val Navy = Color(0xFF1B1F28)
    val SkyBlue = Color(0xFF00A9E1)
    val FlowYellow = Color(0xFFFFE800)
    val FlowGreen = Color(0xFF209B50)
    val MidnightBlack = Color(0xFF0A0E14)

    val SurfaceDark = Color(0xFF151A23)
    val CardDark = Color(0xFF1E2530)
    val BorderDark = Color(0xFF2C3542)

    val TextMutedDark = Color(0xFF9AA5B4)

    val SurfaceElevated = Color(0xFF1C232C)

    val TierUrbanX = Color(0xFF38BDF8)
    val TierUrbanXL = FlowYellow
    val TierUrbanExec = Color(0xFF2B2F36)

    val StatusOnline = FlowGreen
    /**
     * Pending status reuses the UrbanXL tier colour, which is FlowYellow.
     */
    val StatusPending = TierUrbanXL
    val StatusOffline = Color(0xFF6B7280)
    val StatusDanger = Color(0xFFEF4444)

    /**
     * Matching ignores case, so "UrbanXL" gives FlowYellow; any other name, empty included, falls
     * back to SkyBlue.
     */
    fun tierColor(tierName: String): Color = when (tierName.lowercase()) {
        "urbanx" -> TierUrbanX
        "urbanxl" -> TierUrbanXL
        "urbanexec" -> TierUrbanExec
        else -> SkyBlue
    }
}

/*
 * Maps the app's colour and radius constants onto Material 3, so composables read them through
 * MaterialTheme. The caller chooses dark or light; no system setting is read here.
 */
package za.co.raltevex.urbanflowscholar.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The dark scheme also sets background, surface and outline roles; the light one sets only the
 * brand and error roles and keeps Material's defaults for the rest.
 */
private val DarkColors = darkColorScheme(
    primary = AppColors.SkyBlue,
    onPrimary = Color.White,
    secondary = AppColors.FlowGreen,
    tertiary = AppColors.FlowYellow,
    background = AppColors.MidnightBlack,
    surface = AppColors.SurfaceDark,
    surfaceVariant = AppColors.CardDark,
    onSurfaceVariant = AppColors.TextMutedDark,
    outline = AppColors.BorderDark,
    error = AppColors.StatusDanger,
)

private val LightColors = lightColorScheme(
    primary = AppColors.Navy,
    onPrimary = Color.White,
    secondary = AppColors.FlowGreen,
    tertiary = AppColors.SkyBlue,
    error = AppColors.StatusDanger,
)

/**
 * Small and medium share the button radius; large uses the card radius.
 */
private val AppShapes = Shapes(
    small = RoundedCornerShape(AppRadii.BUTTON.dp),
    medium = RoundedCornerShape(AppRadii.BUTTON.dp),
    large = RoundedCornerShape(AppRadii.CARD.dp),
)

/** The app's Material 3 theme: AppColors for dark and light, AppRadii for the shapes. */
@Composable
fun UrbanFlowScholarTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = AppShapes,
        content = content,
    )
}

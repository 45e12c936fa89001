/*
 * Provides a full-width card tinted from the current theme's primary colour, so it follows the
 * light or dark scheme.
 */
package za.co.raltevex.urbanflowscholar.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import za.co.raltevex.urbanflowscholar.theme.AppRadii

/** A rounded, lightly tinted surface with padding. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // One shape both clips the background and draws the border, so the 1 dp outline follows the
    // rounded corners.
    val shape = RoundedCornerShape(AppRadii.CARD.dp)
    // The caller's modifier comes first, then width, clip, tint and border; padding comes last to
    // keep content inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.06f))
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), shape)
            .padding(16.dp),
        content = content,
    )
}

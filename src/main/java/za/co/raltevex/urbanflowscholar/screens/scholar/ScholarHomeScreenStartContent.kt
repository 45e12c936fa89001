/*
 * Draws the inside of the trip start button within the caller's row. While starting is true it
 * shows a small white spinner; otherwise it shows a navigation icon, a spacer and a label chosen
 * by whether the home data has an active trip.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowscholar.model.ScholarHome

internal class ScholarHomeScreenStartContent(
    private val home: ScholarHome,
    private val starting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading the shared state here means that changing starting recomposes between the
        // spinner and the label.
        if (starting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // No content description is set; the adjacent text acts as the label.
            Icon(
                Icons.Filled.NearMe,
                contentDescription = null
            )
            Spacer(Modifier.width(10.dp))
            // A non-null activeTripId shows Continue Trip, and null shows Start Next Trip.
            Text(
                if (home.activeTripId != null) "Continue Trip" else "Start Next Trip",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

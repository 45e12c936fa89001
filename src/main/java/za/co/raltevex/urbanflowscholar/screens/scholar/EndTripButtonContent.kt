/*
 * Picks what the top bar End Trip button shows from the ending flag, which EndTripButton keeps
 * true while its end request runs.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Label of the top bar "End Trip" button; shows a spinner while the trip is ending. */
internal class EndTripButtonContent(
    private val allDroppedOff: Boolean,
    private val ending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        if (ending.value) {
            // The fixed 18dp size keeps the spinner small enough to fit inside the text button.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // Bold only when the caller reports every scholar as dropped off; otherwise normal
            // weight.
            Text(
                text = "End Trip",
                fontWeight = if (allDroppedOff) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

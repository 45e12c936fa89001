/*
 * Opens the end-trip confirmation by setting showEndConfirm, which EndTripButton and
 * DismissEndConfirmButton later clear.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Top bar action that asks for confirmation before ending the trip. */
internal class EndTripTopBarButton(
    private val ending: MutableState<Boolean>,
    private val showEndConfirm: MutableState<Boolean>,
    private val allDroppedOff: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        TextButton(
            onClick = {
                if (!ending.value) {
                    // Taps while a trip end is already running are ignored, so no second dialog
                    // opens.
                    showEndConfirm.value = true
                }
            },
        ) {
            // The button content's RowScope receiver is passed through as rowScope.
            EndTripButtonContent(allDroppedOff, ending)(this)
        }
    }
}

/*
 * Closes the end-trip confirmation dialog by clearing the showEndConfirm flag that
 * EndTripTopBarButton sets.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Dismiss button of the end-trip dialog. */
internal class DismissEndConfirmButton(
    private val showEndConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Only the flag changes, so the ending state and the trip itself stay as they were.
        TextButton(
            onClick = {
                showEndConfirm.value = false
            },
        ) {
            Text("Cancel")
        }
    }
}

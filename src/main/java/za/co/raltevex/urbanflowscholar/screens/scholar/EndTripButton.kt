/*
 * Ends the trip once the user confirms, sharing the ending, showEndConfirm and error states with
 * the other scholar screen buttons. A click hides the dialog and marks the trip as ending. A
 * coroutine then asks the service to end the trip, stops location tracking and leaves the screen.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.service.ScholarLocationService
import za.co.raltevex.urbanflowscholar.service.ScholarService

/**
 * Confirm button of the end-trip dialog: ends the trip, stops location tracking
 * and leaves the screen, or shows an error if ending fails.
 */
internal class EndTripButton(
    private val scope: CoroutineScope,
    private val scholarService: ScholarService,
    private val tripId: String,
    private val context: Context,
    private val onEndedOrBack: () -> Unit,
    private val showEndConfirm: MutableState<Boolean>,
    private val ending: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showEndConfirm.value = false
                ending.value = true
                scope.launch {
                    try {
                        // This runs first so that if the server call throws, tracking keeps
                        // running and the screen stays open.
                        scholarService.endTrip(tripId)
                        ScholarLocationService.stop(context)
                        onEndedOrBack()
                    } catch (e: Exception) {
                        error.value = "Could not end the trip. Try again."
                    } finally {
                        // Reset on both success and failure so the top bar button becomes usable
                        // again.
                        ending.value = false
                    }
                }
            },
        ) {
            Text("End Trip")
        }
    }
}

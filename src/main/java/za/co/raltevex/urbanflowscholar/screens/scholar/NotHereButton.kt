package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import za.co.raltevex.urbanflowscholar.model.ScholarAttendance

/** Dismiss button of the "not at pickup" dialog; clears the selected entry. */
internal class NotHereButton(
    private val notHere: MutableState<ScholarAttendance?>,
) {
    @Composable
    operator fun invoke() {
        // Clears the selected entry without marking the child, and no service call is made from
        // here.
        TextButton(
            onClick = {
                notHere.value = null
            },
        ) {
            Text("Cancel")
        }
    }
}

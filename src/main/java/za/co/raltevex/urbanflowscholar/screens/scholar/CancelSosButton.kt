/*
 * Renders a Cancel text button for the SOS confirmation that clears the shared sosConfirm flag and
 * stays disabled while sosBusy is true.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelSosButton(
    private val sosConfirm: MutableState<Boolean>,
    private val sosBusy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Remembered once, so recomposition reuses the same click lambda.
        val onDismiss: () -> Unit = remember { { sosConfirm.value = false } }
        TextButton(onClick = onDismiss, enabled = !sosBusy.value) {
            Text("Cancel")
        }
    }
}

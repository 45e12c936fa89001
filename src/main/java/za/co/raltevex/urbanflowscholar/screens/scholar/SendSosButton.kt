/*
 * Renders the Send SOS button of the confirmation. A click sets sosBusy and launches a coroutine
 * that waits for a fresh location, sends a panic alert with it and the active trip id, and writes
 * the outcome into info. It then clears sosBusy and sosConfirm. While busy, the button is disabled
 * and reads Sending.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.service.ScholarService

internal class SendSosButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val scholarService: ScholarService,
    private val sosBusy: MutableState<Boolean>,
    private val home: MutableState<ScholarHome?>,
    private val info: MutableState<String>,
    private val sosConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The lambda is recreated only when scope, context or the service change.
        val onClick: () -> Unit = remember(scope, context, scholarService) {
            {
                // Set before launching so the button disables at once, blocking repeated sends.
                sosBusy.value = true
                scope.launch {
                    // Alert the control room with a fresh location fix
                    val location = freshLocation(context)
                    // Null means no fix was obtained, so the user is told to call Control instead.
                    if (location == null) {
                        info.value = "Could not get your location. Call Control now."
                    } else {
                        // A failed send is caught, and its message is shown rather than ending the
                        // coroutine with an exception.
                        info.value = try {
                            scholarService.sendPanic(location.latitude, location.longitude, home.value?.activeTripId)
                            "SOS sent. The Control Room has been alerted."
                        } catch (e: Exception) {
                            "SOS could not be sent (${e.message}). Call Control now."
                        }
                    }
                    // Runs after either outcome, which re-enables the buttons and closes the
                    // confirmation.
                    sosBusy.value = false
                    sosConfirm.value = false
                }
            }
        }
        Button(
            onClick = onClick,
            enabled = !sosBusy.value,
            colors = ButtonDefaults.buttonColors(containerColor = HomeColors.red)
        ) {
            Text(if (sosBusy.value) "Sending\u2026" else "Send SOS")
        }
    }
}

/*
 * Collects a numeric code and sends it to AuthService for verification. On success it marks
 * AuthState logged in, then calls onAuthenticated. isLogin picks verifyLoginOtp or verifyOtp, and
 * both paths share the same loading and error state. The code, loading flag and error are
 * remembered only for this composition, so leaving and returning starts with an empty field.
 */
package za.co.raltevex.urbanflowscholar.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.service.AuthService
import za.co.raltevex.urbanflowscholar.state.AuthState

/**
 * Takes the one-time code sent to [phone] and verifies it: the login check after
 * requestLogin, the sign-up check after registerDriver.
 */
@Composable
fun OtpScreen(
    phone: String,
    isLogin: Boolean,
    service: AuthService,
    state: AuthState,
    onBack: () -> Unit,
    onAuthenticated: () -> Unit
) {
    val code    = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error   = remember { mutableStateOf<String?>(null) }
    val scope   = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Enter your code", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("We sent a code to $phone", color = Color.Gray)
        Spacer(Modifier.height(32.dp))

        // The change handler drops every non-digit, so pasted "12-34" becomes "1234"; the length
        // is not capped.
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter(Char::isDigit) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Code") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        // The error row and its spacer appear only while a message is set; each new attempt clears
        // it first.
        error.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color.Red)
        }

        Spacer(Modifier.height(24.dp))

        Button(
            onClick = {
                loading.value = true
                error.value   = null
                scope.launch {
                    try {
                        // The code is read inside the coroutine, so the value sent is whatever the
                        // field holds when the launch runs.
                        if (isLogin) service.verifyLoginOtp(phone, code.value)
                        else         service.verifyOtp(phone, code.value)
                        // setLoggedIn comes before onAuthenticated, so the next screen already
                        // sees a logged-in status; if the verify call throws, neither runs.
                        state.setLoggedIn()
                        onAuthenticated()
                    } catch (e: ApiException) {
                        // The exception's message is shown as is; a null message leaves the error
                        // row hidden.
                        error.value = e.message
                    } catch (e: Exception) {
                        // Any other exception gets this generic connection text, whatever its
                        // cause.
                        error.value = "Could not reach the server. Check your connection."
                    } finally {
                        // Runs on every outcome, including cancellation of the scope, so the
                        // button never stays disabled.
                        loading.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value
        ) {
            // While loading, a small spinner replaces the label and the button is disabled, which
            // stops a second verify while one is in flight.
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Text("Verify")
            }
        }

        Spacer(Modifier.height(12.dp))

        // Back only calls onBack; a verify in flight keeps running until the screen leaves
        // composition and its remembered scope is cancelled.
        TextButton(onClick = onBack) { Text("Back") }
    }
}

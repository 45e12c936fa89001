/*
 * Collects a South African phone number, normalizes it to "+27" plus nine digits, and asks the
 * auth service either to register a new driver or to start a login before moving on to code entry.
 * The composable owns three pieces of remembered state (input text, loading flag, error message)
 * and hands them to submit(), which validates, flips the loading flag, calls the service in a
 * coroutine and writes any failure back into the error state. On success the caller's onGoToOtp
 * callback receives the normalized number and whether the path was login.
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.service.AuthService
import za.co.raltevex.urbanflowscholar.widgets.GlassCard

/**
 * Turns user input such as "082 123 4567", "27821234567" or "+27821234567"
 * into the E.164 form "+27XXXXXXXXX".
 */
fun normalizeSaPhone(raw: String): String {
    // Spaces, dashes and brackets are dropped but "+" is kept so the prefix checks below can tell
    // "+27" from a bare "27".
    var s = Regex("[^0-9+]").replace(raw.trim(), "")
    // Only one prefix branch runs; for "27821234567" (length 11) the "27" is removed, leaving
    // "821234567". The length > 9 guard keeps a nine-digit local number that happens to start with
    // 27.
    if (s.startsWith("+27")) s = s.substring(3)
    else if (s.startsWith("27") && s.length > 9) s = s.substring(2)
    else if (s.startsWith("+")) s = s.substring(1)
    // Removes the trunk zero: "0821234567" becomes "821234567", so "082 123 4567" ends as
    // "+27821234567".
    if (s.startsWith("0")) s = s.substring(1)
    return "+27$s"
}

/**
 * Requires exactly nine digits after +27; the seeded "+27" alone normalizes to "+27" and fails
 * here.
 */
fun isValidSaPhone(phone: String): Boolean = Regex("^\\+27\\d{9}$").matches(phone)

/**
 * Two entry points:
 * - new driver signup (registerDriver)
 * - existing driver login (requestLogin)
 */
@Composable
fun PhoneEntryScreen(
    authService: AuthService,
    onGoToOtp: (String, Boolean) -> Unit
) {
    // Seeded with the "+27" country-code prefix; normalizeSaPhone() in submit()
    // handles any other form the user types.
    val phoneText = remember { mutableStateOf("+27") }
    // While true, both buttons are disabled, blocking a second request until the first finishes.
    val loading   = remember { mutableStateOf(false) }
    val error     = remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition.
    val scope     = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Drive with UrbanFlow", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Enter your phone number to get started", color = Color.Gray)
        Spacer(Modifier.height(32.dp))

        GlassCard {
            OutlinedTextField(
                value = phoneText.value,
                onValueChange = { phoneText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone number") },
                placeholder = { Text("+27821234567") }
            )
        }

        // The message and its spacer appear only while an error is set.
        error.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color.Red)
        }

        Spacer(Modifier.height(24.dp))

        // New driver signup
        Button(
            onClick = { submit(scope, phoneText, error, loading, authService, onGoToOtp, isLogin = false) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value
        ) {
            // Only this button shows the spinner, though both are disabled during either request.
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Text("New driver — send code")
            }
        }

        Spacer(Modifier.height(12.dp))

        // Existing driver login
        OutlinedButton(
            onClick = { submit(scope, phoneText, error, loading, authService, onGoToOtp, isLogin = true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value
        ) {
            Text("Already driving with us?")
        }
    }
}

private fun submit(
    scope: CoroutineScope,
    phone: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    authService: AuthService,
    onGoToOtp: (String, Boolean) -> Unit,
    isLogin: Boolean
) {
    // Validation runs before any network call, so a bad number sets the error and returns without
    // touching the loading flag.
    val normalized = normalizeSaPhone(phone.value)
    if (!isValidSaPhone(normalized)) {
        error.value = "Enter a valid South African number, e.g. +27821234567"
        return
    }
    // Set synchronously before launching so the buttons disable on the very next recomposition.
    loading.value = true
    error.value   = null

    scope.launch {
        try {
            if (isLogin) authService.requestLogin(normalized)
            else         authService.registerDriver(normalized)
            // Reached only if the service call returned without throwing.
            onGoToOtp(normalized, isLogin)
        } catch (e: ApiException) {
            // Errors from the API show their own message; any other exception gets the generic
            // connectivity text.
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Could not reach the server. Check your connection."
        } finally {
            // Runs on success and failure alike, re-enabling both buttons.
            loading.value = false
        }
    }
}

/*
 * Shows a splash while AuthState works out whether a stored session exists, then calls onNavigate
 * with the result. The first effect starts checkLoginStatus. The second is keyed on the collected
 * status, so it reruns each time the status changes, and only a LOGGED_IN or LOGGED_OUT value
 * reaches the callback.
 */
package za.co.raltevex.urbanflowscholar.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowscholar.R
import za.co.raltevex.urbanflowscholar.state.AuthState
import za.co.raltevex.urbanflowscholar.state.AuthStatus

/** Shows the app's name while the stored session is checked, then hands the result on. */
@Composable
fun SplashScreen(state: AuthState, onNavigate: (isLoggedIn: Boolean) -> Unit) {
    // Collecting the status recomposes this screen whenever it changes, which restarts the keyed
    // effect below.
    val status by state.status.collectAsState()

    // Keyed on Unit, so recompositions don't repeat the check; it runs again only if the screen
    // leaves and re-enters composition.
    LaunchedEffect(Unit) { state.checkLoginStatus() }

    // Fires once the status leaves UNKNOWN.
    LaunchedEffect(status) {
        when (status) {
            AuthStatus.LOGGED_IN -> onNavigate(true)
            AuthStatus.LOGGED_OUT -> onNavigate(false)
            // UNKNOWN does nothing, and the effect restarts once the status moves on.
            AuthStatus.UNKNOWN -> {}
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator()
    }
}

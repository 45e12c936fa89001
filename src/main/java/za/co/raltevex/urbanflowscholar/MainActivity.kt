package za.co.raltevex.urbanflowscholar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.rememberNavController
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.AuthService
import za.co.raltevex.urbanflowscholar.service.NotificationService
import za.co.raltevex.urbanflowscholar.service.ScholarMessagingService
import za.co.raltevex.urbanflowscholar.service.ScholarService
import za.co.raltevex.urbanflowscholar.state.AuthState
import za.co.raltevex.urbanflowscholar.theme.UrbanFlowScholarTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // One TokenStorage and ApiClient are shared by every service, and recreating the activity
    // builds a fresh set.
    val tokenStorage = TokenStorage(applicationContext)
    val apiClient = ApiClient(tokenStorage)
    val authService = AuthService(apiClient, tokenStorage)
    val scholarService = ScholarService(apiClient)
    val notificationService = NotificationService(apiClient)
    ScholarMessagingService.ensureChannel(applicationContext)
    setContent {
      UrbanFlowScholarTheme(darkTheme = isSystemInDarkTheme()) {
        val navController = rememberNavController()
        val scope = rememberCoroutineScope()
        // Kept across recompositions; the scope it holds is cancelled when this composition
        // leaves.
        val authState = remember {
          AuthState(authService, tokenStorage, notificationService, scope)
        }
        // Bumped whenever the API client reports an expired session.
        val sessionRevision = remember { mutableIntStateOf(0) }
        // Keyed on Unit, so the callback is set once, and clearing it on dispose stops the client
        // reaching a gone composition.
        DisposableEffect(Unit) {
          apiClient.setOnSessionExpired {
            // Posted to the main thread because expiry may be reported from a request thread; each
            // bump hands AppNavHost a new sessionRevision.
            runOnUiThread { sessionRevision.intValue++ }
          }
          onDispose {
            apiClient.setOnSessionExpired(null)
          }
        }
        AppNavHost(
          navController = navController,
          authService = authService,
          authState = authState,
          apiClient = apiClient,
          scholarService = scholarService,
          sessionRevision = sessionRevision.intValue,
        )
      }
    }
  }
}

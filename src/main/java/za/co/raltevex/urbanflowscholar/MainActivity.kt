package za.co.raltevex.urbanflowscholar

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.screens.MainTabShell
import za.co.raltevex.urbanflowscholar.screens.SplashScreen
import za.co.raltevex.urbanflowscholar.screens.auth.OtpScreen
import za.co.raltevex.urbanflowscholar.screens.auth.PhoneEntryScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.ScholarManifestScreen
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
          apiClient.onSessionExpired = {
            // Posted to the main thread because expiry may be reported from a request thread; each
            // bump hands AppNavHost a new sessionRevision.
            runOnUiThread { sessionRevision.intValue++ }
          }
          onDispose {
            apiClient.onSessionExpired = null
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

// ─────────────────────────────────────────────────────────────────────────────
// AppNavHost — navigation graph + session-expiry redirect
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun AppNavHost(
    navController: NavHostController,
    authService: AuthService,
    authState: AuthState,
    apiClient: ApiClient,
    scholarService: ScholarService,
    sessionRevision: Int = 0,
) {
    // A stable trigger to tell the MainTabShell's Home tab to refresh its data
    var homeRefreshTrigger by remember { mutableIntStateOf(0) }

    // Capture Context here — safe to call inside a @Composable function
    val context = LocalContext.current

    // ── Session expiry: redirect to phone entry ───────────────────────────────
    LaunchedEffect(sessionRevision) {
        // The counter's value carries no meaning; each increment re-keys this effect, and the
        // initial 0 means no expiry has been signalled yet.
        if (sessionRevision == 0) return@LaunchedEffect

        // Auth state is reset before the route check, so it happens on every expiry, even when no
        // redirect follows.
        authState.sessionExpired()

        val currentRoute = navController.currentDestination?.route
        // A null route (no destination yet) counts as an auth screen, so no redirect or toast
        // fires. currentRoute holds the route pattern, so "otp" matches "otp/{phone}/{isLogin}".
        val isAuthScreen = currentRoute == null ||
            currentRoute == "splash" ||
            currentRoute == "phone_entry" ||
            currentRoute.startsWith("otp")

        if (!isAuthScreen) {
            // Showing a non-auth screen.
            // Show a friendly toast so the driver understands why they landed
            // on the phone-entry screen, then redirect.
            Toast.makeText(
                context,
                "Your session has expired. Please log in again.",
                Toast.LENGTH_LONG,
            ).show()

            navController.navigate("phone_entry") {
                popUpTo(0) // wipe the full back-stack
            }
        }
        // else: the driver is already on an auth screen — AuthState reset silently,
        // no navigation or toast needed.
    }

    // Splash is the start destination and removes itself on exit, so Back never returns to it.
    NavHost(navController = navController, startDestination = "splash") {

        composable("splash") {
            SplashScreen(
                state = authState,
                onNavigate = { isLoggedIn ->
                    navController.navigate(if (isLoggedIn) "main_tab_shell" else "phone_entry") {
                        // Remove SPLASH from the back-stack so the driver
                        // cannot back-navigate into the loading screen.
                        popUpTo("splash") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        composable("phone_entry") {
            PhoneEntryScreen(
                authService = authService,
                onGoToOtp = { phone, isLogin ->
                    navController.navigate("otp/$phone/$isLogin")
                },
            )
        }

        // The two path segments must follow the order built in onGoToOtp: phone first, then
        // isLogin.
        composable(
            route = "otp/{phone}/{isLogin}",
        ) { backStackEntry ->
            // Safe unwrapping: a null / malformed route should never crash UI.
            val phone   = backStackEntry.arguments?.getString("phone")   ?: ""
            // toBoolean() is true only for "true" in any letter case; any other text or a missing
            // argument gives false.
            val isLogin = backStackEntry.arguments?.getString("isLogin")?.toBoolean() ?: false

            OtpScreen(
                phone = phone,
                isLogin = isLogin,
                service = authService,
                state = authState,
                onBack = { navController.popBackStack() },
                onAuthenticated = {
                    // On success, go to the MainTabShell and clear all auth screens
                    // so the driver cannot swipe back into phone entry or OTP.
                    navController.navigate("main_tab_shell") {
                        // Popping to the root removes both phone entry and OTP from the stack.
                        popUpTo(0)
                    }
                },
            )
        }

        // homeRefreshTrigger lives in AppNavHost, not in this destination, so a bump made while
        // the manifest is showing is still seen when the shell recomposes.
        composable("main_tab_shell") {
            MainTabShell(
                scholarService = scholarService,
                apiClient = apiClient,
                authState = authState,
                homeRefreshTrigger = homeRefreshTrigger,
                onGoToManifest = { tripId ->
                    navController.navigate("manifest/$tripId")
                },
                onLoggedOut = {
                    // Clear the entire back-stack so the driver cannot press
                    // Back and land inside the tab shell.
                    navController.navigate("phone_entry") {
                        popUpTo(0)
                    }
                }
            )
        }

        // An empty tripId is passed through when the argument is missing.
        composable(
            route = "manifest/{tripId}",
        ) { backStackEntry ->
            // Safe string unwrapping so a missing argument doesn't crash the UI tree.
            val tripId = backStackEntry.arguments?.getString("tripId") ?: ""

            ScholarManifestScreen(
                tripId = tripId,
                scholarService = scholarService,
                onEndedOrBack = {
                    // 1. Increment trigger so the Home tab is instructed to refresh its status
                    homeRefreshTrigger++

                    // 2. Pop the manifest destination off the stack,
                    // returning the scholar to the tab shell.
                    navController.popBackStack()
                }
            )
        }
    }
}

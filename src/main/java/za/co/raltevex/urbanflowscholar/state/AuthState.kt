package za.co.raltevex.urbanflowscholar.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.AuthService
import za.co.raltevex.urbanflowscholar.service.NotificationService

class AuthState(
    private val authService: AuthService,
    private val tokenStorage: TokenStorage,
    private val notificationService: NotificationService,
    private val scope: CoroutineScope,
) {
    /**
     * Stays UNKNOWN until checkLoginStatus, setLoggedIn, logout or sessionExpired sets it.
     */
    private val _status = MutableStateFlow(AuthStatus.UNKNOWN)
    val status: StateFlow<AuthStatus> = _status

    fun checkLoginStatus() {
        val loggedIn = authService.isLoggedIn
        _status.value = if (loggedIn) AuthStatus.LOGGED_IN else AuthStatus.LOGGED_OUT
        // Best-effort: re-register the current push token for the logged-in session.
        if (loggedIn) {
            scope.launch(Dispatchers.IO) { initPush() }
        }
    }

    fun setLoggedIn() {
        _status.value = AuthStatus.LOGGED_IN
        // Register the push token immediately so push notifications work straight away.
        scope.launch(Dispatchers.IO) { initPush() }
    }

    /**
     * The unregister call is given at most 4 seconds so token cleanup can
     * finish even if it is stuck. The access token is snapshotted before the
     * suspend call and the session is only cleared if no newer session
     * already landed.
     */
    fun logout() {
        // Status flips first so observers see the logout without waiting for the network call.
        _status.value = AuthStatus.LOGGED_OUT
        // Read before launching, so a token saved by any later login counts as a newer session.
        val snapshotAccess = tokenStorage.getAccessToken()
        scope.launch(Dispatchers.IO) {
            // finally runs even if the unregister call throws, so the session can still be
            // cleared.
            try {
                withTimeoutOrNull(4_000) {
                    notificationService.unregisterOnLogout()
                }
            } finally {
                if (tokenStorage.getAccessToken() == snapshotAccess) {
                    authService.logout()
                }
            }
        }
    }

    /**
     * Only the status changes; stored tokens and the push registration are left untouched.
     */
    fun sessionExpired() {
        _status.value = AuthStatus.LOGGED_OUT
    }

    /** Registers the push token only when a session exists. */
    private suspend fun initPush() {
        if (tokenStorage.getAccessToken() == null) return

        notificationService.registerCurrentToken()
    }
}

/*
 * Exercises ApiClient against the host's API and a local HttpServer. It covers how failures become
 * ApiException text, how a 401 triggers one token refresh before the session ends, and how logout
 * treats a token saved while it runs. Each test starts signed in through HostRule, and the lazy
 * storage and client read the tokens that rule stored.
 */
package za.co.raltevex.urbanflowscholar.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.config.ApiConfig
import za.co.raltevex.urbanflowscholar.service.AuthService
import za.co.raltevex.urbanflowscholar.service.NotificationService
import za.co.raltevex.urbanflowscholar.state.AuthState
import za.co.raltevex.urbanflowscholar.state.AuthStatus

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val host = HostRule(signedIn = true)
    private val storage by lazy { TokenStorage(ApplicationProvider.getApplicationContext()) }
    private val api by lazy { ApiClient(storage) }

    /**
     * Returns "status message" from the thrown ApiException, so each assertion checks both; a call
     * that succeeds fails the test.
     */
    private fun failure(path: String, auth: Boolean = false) =
        assertThrows(ApiException::class.java) { runBlocking { api.get(path, auth) } }.let { "${it.statusCode} ${it.message}" }

    @Test
    fun errorTexts() {
        assertEquals("404 Not found: GET nope", failure("/nope", auth = true))
        // A 401 on a call without auth is only an error: the session stays.
        assertEquals("401 Your session has ended. Sign in again.", failure("/auth/me"))
        assertNotNull(storage.getAccessToken())

        // Bodies the stand-in never sends: a server of our own on the port ApiConfig holds.
        host.server.stop()
        val replies = mapOf("html" to (200 to "<html>"), "gateway" to (502 to "Bad gateway"), "bare" to (409 to "{}"),
            "null" to (422 to """{"error":null}"""), "list" to (400 to "[1]"), "empty" to (200 to ""))
        // Binds the port from ApiConfig.BASE_URL once the host's server has stopped, so the client
        // reaches this server with no config change.
        val own = HttpServer.create(InetSocketAddress("127.0.0.1", URI(ApiConfig.BASE_URL).port), 0)
        own.createContext("/") { ex ->
            val (code, body) = replies.getValue(ex.requestURI.path.substringAfterLast('/'))
            // A length of -1 tells HttpServer there is no body, used for the empty reply.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        own.start()
        try {
            // A 200 with a non-JSON body still fails, with the generic unexpected-reply text.
            assertEquals("200 Unexpected reply from the server. Try again.", failure("/html"))
            assertEquals("502 The server is not available right now (502). Try again in a minute.", failure("/gateway"))
            // A JSON body without a usable error field (missing, null, or an array) falls back to
            // the status code.
            assertEquals("409 Request failed (409)", failure("/bare"))
            assertEquals("422 Request failed (422)", failure("/null"))
            assertEquals("400 Request failed (400)", failure("/list"))
            // An empty 200 is read as an empty JSONObject, not an error.
            assertEquals(0, (runBlocking { api.get("/empty", false) } as JSONObject).length())
        } finally {
            own.stop(0)
        }
    }

    @Test
    fun unauthorisedRefreshesOnceElseEndsSession() {
        val (access, refresh) = storage.getAccessToken() to storage.getRefreshToken()
        // Only access tokens are revoked, so the refresh succeeds: the call returns the seed phone
        // and both tokens are replaced.
        host.server.revokeAccessTokens()
        assertEquals(host.server.seedPhone, (runBlocking { api.get("/auth/me") } as JSONObject).getString("phone"))
        assertNotEquals(access, storage.getAccessToken())
        assertNotEquals(refresh, storage.getRefreshToken())

        var expired = 0
        api.onSessionExpired = { expired++ }
        // With every token revoked the refresh fails too: both tokens are cleared and
        // onSessionExpired fires once.
        host.server.revokeAllTokens()
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { api.get("/auth/me") } }.statusCode)
        assertNull(storage.getAccessToken())
        assertNull(storage.getRefreshToken())
        assertEquals(1, expired)
    }

    @Test
    fun logoutLeavesANewerSession() {
        val scope = CoroutineScope(Job())
        val auth = AuthState(AuthService(api, storage), storage, NotificationService(api), scope)
        // Joins every child job launched in the scope, so the assertions run after logout's
        // background work.
        fun settle() = runBlocking { scope.coroutineContext.job.children.toList().joinAll() }

        auth.logout()
        // A new login lands while the push token is still being unregistered (the FCM fetch fails offline).
        storage.saveAccessToken("newer")
        settle()
        // The status goes to LOGGED_OUT even though the newer token and the refresh token stay
        // stored.
        assertEquals(AuthStatus.LOGGED_OUT, auth.status.value)
        assertEquals("newer", storage.getAccessToken())
        assertNotNull(storage.getRefreshToken())

        // With no new token saved in between, a second logout clears both tokens.
        auth.logout()
        settle()
        assertNull(storage.getAccessToken())
        assertNull(storage.getRefreshToken())
    }
}

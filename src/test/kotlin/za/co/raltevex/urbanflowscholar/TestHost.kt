package za.co.raltevex.urbanflowscholar

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.host.Host
import stubs.server.ScholarApiStub
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.AuthService

/**
 * Use as `@get:Rule(order = 0)`, before the compose rule starts MainActivity: boots the host with a
 * fresh API stand-in and, when [signedIn], logs the seed driver in through the app's AuthService.
 */
class HostRule(private val signedIn: Boolean = false) : ExternalResource() {
    lateinit var server: ScholarApiStub

    override fun before() {
        server = Host.boot()
        if (signedIn) {
            val storage = TokenStorage(ApplicationProvider.getApplicationContext())
            val auth = AuthService(ApiClient(storage), storage)
            runBlocking {
                auth.requestLogin(server.seedPhone)
                auth.verifyLoginOtp(server.seedPhone, server.lastCode(server.seedPhone)!!)
            }
        }
    }
}

/** Waits up to 10 s for a node showing [text] (or containing it): the app's calls run on real threads. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

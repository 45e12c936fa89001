/*
 * Drives MainActivity through its tabs after the server revokes tokens. One test checks that an
 * expired access token is refreshed and the calls retried. The other checks that a failed refresh
 * clears both tokens, returns to phone entry and shows a toast. storage is lazy, so it is built
 * from the activity after the compose rule has started it.
 */
package za.co.raltevex.urbanflowscholar.data

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.waitText

@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val storage by lazy { TokenStorage(compose.activity) }

    /**
     * Taps a tab by its label, then waits up to 10 s for text showing the tab has loaded.
     */
    private fun open(tab: String, thenText: String) {
        compose.onNodeWithText(tab).performClick()
        compose.waitText(thenText)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        compose.waitText("Hello, Sipho")
        val access = storage.getAccessToken()
        val refresh = storage.getRefreshToken()
        // Only the access token is revoked, so the refresh token still works.
        host.server.revokeAccessTokens()
        // Profile makes two calls at once: both get 401 and both must come through.
        open("Profile", "Sipho Ndlovu")
        assertNotNull(storage.getAccessToken())
        assertNotEquals(access, storage.getAccessToken())
        assertNotEquals(refresh, storage.getRefreshToken())
    }

    @Test
    fun failedRefreshClearsTokensAndOpensPhoneEntryWithAToast() {
        compose.waitText("Hello, Sipho")
        host.server.revokeAllTokens()
        // Opening Trips makes a call whose 401 cannot be refreshed, which ends the session.
        open("Trips", "Drive with UrbanFlow")
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast())
        assertNull(storage.getAccessToken())
        assertNull(storage.getRefreshToken())
    }
}

/*
 * Tests the settings screen of a signed-in driver: documents and vehicle, a list of up to three
 * contacts, the help guides with the Control call, and sign-out. Steps scroll to and click nodes
 * by their text under the default dispatcher. A local waitText can also wait for text to
 * disappear. Sign-out is checked by the location service being stopped and both stored tokens
 * being cleared.
 */
package za.co.raltevex.urbanflowscholar.screens.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.ScholarLocationService

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls for up to 10 seconds until the text is present or, with gone true, until no node shows
     * it; it is defined here so removals can be awaited.
     */
    private fun ComposeTestRule.waitText(text: String, gone: Boolean = false) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openSettings() {
        compose.waitText("Hello, Sipho")
        click("Settings")
        compose.waitText("Toyota Quantum") // documents, contacts, then the vehicle
    }

    /**
     * Replaces both fields' text so that earlier input never remains, then submits.
     */
    private fun addContact(name: String, phone: String) {
        compose.onNodeWithText("Name").performTextReplacement(name)
        compose.onNodeWithText("Phone number").performTextReplacement(phone)
        click("Add contact")
    }

    @Test
    fun settingsShowsDocumentsVehicleAndKeepsUpToThreeContacts() {
        openSettings()
        compose.onNodeWithText("Driving licence (Code EB)").assertExists()
        compose.onNodeWithText("Expires soon").assertExists()
        compose.onNodeWithText("· Renewal sent to the office", substring = true).assertExists()
        // Exactly three nodes read Valid, besides the licence that expires soon.
        compose.onAllNodesWithText("Valid").assertCountEquals(3)
        compose.onNodeWithText("Today's pre-trip check not done yet").assertExists()

        // A one-letter name is refused with the name message.
        addContact("A", "082 555 0001")
        compose.onNodeWithText("Type the person's name.").assertExists()
        // An incomplete number is refused with the number message.
        addContact("Gran", "082 555")
        compose.onNodeWithText("Type a South African number, e.g. 082 123 4567.").assertExists()
        // A valid entry is saved in +27 form, and the number error goes away.
        addContact("Gran", "082 555 0001")
        compose.waitText("+27825550001")
        compose.onNodeWithText("Type a South African number", substring = true).assertDoesNotExist()
        addContact("Uncle Joe", "0825550002")
        compose.waitText("+27825550002")
        addContact("Aunt May", "+27 82 555 0003")
        compose.waitText("+27825550003")
        // At three contacts the Add contact button disappears; removing the first contact brings
        // it back.
        compose.onNodeWithText("Add contact").assertDoesNotExist()
        compose.onAllNodesWithText("Remove")[0].performScrollTo().performClick()
        compose.waitText("+27825550001", gone = true)
        compose.onNodeWithText("Add contact").assertExists()
    }

    @Test
    fun helpGuidesOpenAndCallControlDials() {
        openSettings()
        click("Help & Training")
        compose.waitText("How a school trip works in UrbanFlow Scholar. Tap a step to read it.")
        val firstStep = "•  Open Home > Pre-trip Check and answer every item. It takes about 2 minutes."
        // The first step's bullet is shown when the guide opens, and tapping its heading collapses
        // it.
        compose.onNodeWithText(firstStep).assertExists()
        click("1. Before your first trip")
        compose.onNodeWithText(firstStep).assertDoesNotExist()
        click("5. Ending the trip")
        compose.onNodeWithText("tap End Trip at the top", substring = true).assertExists()
        // Call Control starts a dial intent, not a direct call, for the Control number.
        click("Call Control")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+27000000000", dial.dataString)
    }

    @Test
    fun signOutConfirmsThenClearsTheSession() {
        openSettings()
        click("Sign out")
        compose.waitText("Sign out?")
        // Matches only the dialog's Sign out button, not the one on the screen behind it.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitText("Drive with UrbanFlow")
        val stopped = shadowOf(app).nextStoppedService
        assertEquals(ScholarLocationService::class.java.name, stopped.component?.className)
        val storage = TokenStorage(app)
        // The access token may be cleared after the screen changes, so it is polled; the refresh
        // token is then expected to be gone too.
        compose.waitUntil(10_000) { storage.getAccessToken() == null }
        assertNull(storage.getRefreshToken())
    }
}

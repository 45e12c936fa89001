/*
 * Runs the sign-in flow end to end through the UI against HostRule's server, which starts signed
 * out here. Each test types a phone number, requests a code, reads the code the server recorded
 * for that +27 number, verifies it, and then checks that TokenStorage holds a token. The sign-up
 * and login paths are both covered, along with the invalid-number message and a wrong-code error
 * followed by Back.
 */
package za.co.raltevex.urbanflowscholar.screens.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.waitText
import za.co.raltevex.urbanflowscholar.data.TokenStorage

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val host = HostRule()
    // A queued dispatcher runs the screens' coroutines, their calls included, on the main thread; the default
    // one resumes them on the IO thread, where navigating after a call throws
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Replaces the text of the single editable field on screen; the phone and code screens each
     * show one, so the helper serves both.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun newDriverRegistersAndVerifiesSignUpCode() {
        compose.waitText("Drive with UrbanFlow")
        // Five digits fail the South African number check before any request is made, so the
        // validation message shows and the screen stays.
        type("12345")
        compose.onNodeWithText("New driver — send code").performClick()
        compose.waitText("Enter a valid South African number, e.g. +27821234567")

        type("082 555 1234")
        compose.onNodeWithText("New driver — send code").performClick()
        // The spaced local number is normalised to +27 form, which is the key the server records
        // the code under.
        compose.waitText("We sent a code to +27825551234")
        type(host.server.lastCode("+27825551234")!!)
        compose.onNodeWithText("Verify").performClick()
        // A verified new driver lands on the main screen with the Learners tab showing.
        compose.waitText("Learners")
        assertTrue(TokenStorage(ApplicationProvider.getApplicationContext()).hasToken())
    }

    @Test
    fun wrongLoginCodeShowsServerErrorAndBackReturns() {
        compose.waitText("Drive with UrbanFlow")
        type("0821234567")
        compose.onNodeWithText("Already driving with us?").performClick()
        compose.waitText("We sent a code to +27821234567")
        // A wrong code shows the server's error text; Back then returns to phone entry.
        type("000000")
        compose.onNodeWithText("Verify").performClick()
        compose.waitText("That code is not right. Check the SMS and try again.")
        compose.onNodeWithText("Back").performClick()
        compose.waitText("Drive with UrbanFlow")
        // The same number in spaced international form normalises to the same key, so the latest
        // code sent to it verifies.
        type("+27 82 123 4567")
        compose.onNodeWithText("Already driving with us?").performClick()
        compose.waitText("We sent a code to +27821234567")
        type(host.server.lastCode("+27821234567")!!)
        compose.onNodeWithText("Verify").performClick()
        compose.waitText("Hello, Sipho")
        assertTrue(TokenStorage(ApplicationProvider.getApplicationContext()).hasToken())
    }
}

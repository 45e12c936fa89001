/*
 * Checks the first screen MainActivity shows. With no stored token, phone entry appears. With a
 * session created by HostRule, the tab shell greets the seed driver. The host rule runs at order
 * 0, so tokens exist before the activity starts.
 */
package za.co.raltevex.urbanflowscholar

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutTokenOpensPhoneEntry() {
        compose.waitText("Drive with UrbanFlow")
        compose.onNodeWithText("New driver — send code").assertIsDisplayed()
    }
}

@RunWith(RobolectricTestRunner::class)
class StartSignedInTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withTokenOpensTabShell() {
        compose.waitText("Hello, Sipho")
        compose.onNodeWithText("Learners").assertIsDisplayed()
    }
}

/*
 * Tests the pre-trip check and the schools list, both reached from Home, using the default
 * dispatcher and ordinary scroll-and-click. The check has ten items. The tests cover an all-OK
 * submission, the rules that every item needs an answer and a failed safety item needs a note, and
 * the hold the server then records. The schools test checks the order Navigate tries: the
 * navigation scheme first, then a geo URI, then a toast when no installed app takes either.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.waitText

@RunWith(RobolectricTestRunner::class)
class VehicleCheckTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls to the i-th node with this text before clicking, since many rows share the OK and
     * Problem labels.
     */
    private fun click(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performScrollTo().performClick()

    private fun open(button: String) {
        // This text only appears once Home has loaded the check status.
        compose.waitText("Today's pre-trip check not done yet")
        click(button)
    }

    @Test
    fun allOkCheckIsSavedAndHomeShowsItDone() {
        open("Pre-trip check")
        // The send button counts answered items out of ten, so its label changes with every
        // answer.
        compose.waitText("Send check (0/10)")
        // The i-th OK belongs to the i-th item, so this answers all ten.
        repeat(10) { click("OK", it) }
        click("Send check (10/10)")
        compose.waitText("Check saved — everything OK. You can start your trips.")
        click("Done")
        compose.waitText("— everything OK", substring = true)
        compose.onNodeWithText("Pre-trip check done at", substring = true).assertExists()
    }

    @Test
    fun checkNeedsEveryAnswerAndANoteForAFailedSafetyItemWhichHoldsTheVehicle() {
        open("Pre-trip check")
        compose.waitText("Send check (0/10)")
        // Sending with nothing answered is refused, and the message gives the number still
        // missing.
        click("Send check (0/10)")
        compose.onNodeWithText("Answer every item (10 left).").assertExists()
        (1..9).forEach { click("OK", it) } // all but the brakes
        click("Send check (9/10)")
        compose.onNodeWithText("Answer every item (1 left).").assertExists()
        // Index 0 is the first item, brakes; failing it without a note is refused with the item
        // named.
        click("Problem")
        click("Send check (10/10)")
        compose.onNodeWithText("Say what is wrong with: Brakes and handbrake hold").assertExists()
        compose.onNodeWithText("What is wrong? (required)").performTextInput("Handbrake slips")
        click("Send check (10/10)")
        // With the note the check is saved, but the failed item holds the vehicle and the server
        // lists it as the hold item.
        compose.waitText("Vehicle held. A safety item failed", substring = true)
        assertEquals(listOf("Brakes and handbrake hold"), host.server.vehicleHoldItems())
    }

    @Test
    fun schoolsListAndNavigateFallsBackFromNavigationToGeoToToast() {
        open("Schools")
        compose.waitText("Silverleaf Primary School")
        compose.onNodeWithText("Rondebosch · School starts 07:45").assertExists()
        compose.onNodeWithText("12 Belmont Road, Rondebosch, Cape Town").assertExists()
        compose.onNodeWithText("2 learners: Thandi Mokoena, Liam van der Merwe").assertExists()

        // Only apps installed on this phone may take the intent.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With checkActivities on, an activity is only started if an installed activity resolves
        // the intent.
        shadowOf(app).checkActivities(true)
        shadowOf(app).clearNextStartedActivities() // the notification permission request
        click("Navigate")
        // With nothing installed, no activity starts and the toast is the last fallback.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("No maps app found on this phone", ShadowToast.getTextOfLatestToast())
        // Registers an activity that answers ACTION_VIEW for the given URI scheme, which makes
        // that kind of maps app resolvable.
        fun install(pkg: String, scheme: String) = shadowOf(app.packageManager).run {
            val c = ComponentName(pkg, "$pkg.Maps")
            addActivityIfNotPresent(c)
            addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme)
            })
        }
        install("org.osm.maps", "geo")
        click("Navigate")
        val geo = shadowOf(app).nextStartedActivity.dataString!!
        // With only the geo handler present, the URI carries the school's coordinates plus its
        // URL-encoded name as the label.
        assertEquals("geo:-33.9612,18.4733?q=-33.9612,18.4733(Silverleaf%20Primary%20School)", geo)
        // Once the navigation scheme resolves as well, it is chosen over geo and carries only the
        // coordinates.
        install("com.google.android.apps.maps", "google.navigation")
        click("Navigate")
        assertEquals("google.navigation:q=-33.9612,18.4733", shadowOf(app).nextStartedActivity.dataString)
    }
}

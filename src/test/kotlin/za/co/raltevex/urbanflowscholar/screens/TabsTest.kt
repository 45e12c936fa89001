/*
 * Robolectric tests of the Trips, Learners and Profile tabs, run against a signed-in test server.
 * HostRule runs first (order 0), so the server and session exist before the compose rule launches
 * MainActivity. Server state is changed directly through ScholarService, outside the UI, and each
 * tab is then checked for what it renders from that state. The Learners test also advances the
 * compose clock so the tab reloads on its own.
 */
package za.co.raltevex.urbanflowscholar.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.waitText
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.ScholarService

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, because compose.activity is only available once the rule has launched the activity;
     * the service reads its tokens through that context, so its calls act for the signed-in
     * driver.
     */
    private val scholar by lazy { ScholarService(ApiClient(TokenStorage(compose.activity))) }

    private fun openTab(tab: String) {
        // Waiting for the home greeting ensures the tab bar is composed before the click.
        compose.waitText("Hello, Sipho")
        compose.onNodeWithText(tab).performClick()
    }

    // lrn-1 dropped off, lrn-2 on board, lrn-3 not at pickup, lrn-4 waiting.
    private fun runTrip(end: Boolean): String = runBlocking {
        // Applies the four outcomes listed above straight through the service and returns the trip
        // ID.
        val id = scholar.startTrip().id
        scholar.markBoarded(id, "lrn-1"); scholar.markDroppedOff(id, "lrn-1")
        scholar.markBoarded(id, "lrn-2"); scholar.markNotAtPickup(id, "lrn-3")
        // When end is false the trip stays active, so the Learners tab still shows live statuses.
        if (end) scholar.endTrip(id)
        id
    }

    @Test
    fun tripsTabListsTripsAndOpensTheirAttendance() {
        runTrip(end = true)
        openTab("Trips")
        compose.waitText("Completed")
        // The trip row's summary counts two pickups, the dropped-off learner and the one on board,
        // and clicking it opens that trip's attendance.
        compose.onNodeWithText("2 picked up", substring = true).performClick()
        compose.waitText("4 learners · 2 picked up")
        compose.onNodeWithText("Thandi Mokoena").assertExists()
        compose.onNodeWithText("Dropped off").assertExists()
        compose.onNodeWithText("Still onboard").assertExists()
        // The in-screen back link and, later, the system back press must both return to the trip
        // list.
        compose.onNodeWithText("← Back to my trips").performClick()
        compose.onNodeWithText("My Trips").assertExists()
        compose.onNodeWithText("Completed").performClick()
        compose.waitText("4 learners · 2 picked up")
        // The back dispatcher is called on the UI thread, the same path a device back press takes.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("My Trips").assertExists()
    }

    @Test
    fun learnersTabShowsStatusesAndPolls() {
        openTab("Learners")
        // Before any trip all four learners are waiting; the counts line starts with the vehicle
        // registration.
        compose.waitText("CA 482-119 · 4 waiting · 0 picked up · 0 dropped off")
        compose.onNodeWithText("Thandi Mokoena").assertExists()
        compose.onNodeWithText("Grade 4 · Silverleaf Primary School · 8 Kloof Street, Gardens").assertExists()
        compose.onNodeWithText("Waiting · 06:40").assertExists()
        runTrip(end = false)
        // Advancing the clock 20 seconds lets the tab poll again and pick up the trip changed
        // behind its back.
        compose.mainClock.advanceTimeBy(20_000)
        // One learner per status; the not-at-pickup learner is counted under absent.
        compose.waitText("CA 482-119 · 1 waiting · 1 picked up · 1 dropped off · 1 absent")
        compose.onNodeWithText("Picked up", substring = true).assertExists()
        compose.onNodeWithText("Dropped off", substring = true).assertExists()
        // The last rows lie below a 320 dp screen's fold until the list scrolls.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Not at pickup"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Kagiso Molefe"))
        // The learner still waiting keeps its own pickup time, later than the first learner's
        // 06:40.
        compose.onNodeWithText("Waiting · 07:08").assertExists()
    }

    @Test
    fun profileTabShowsDriverClearanceAndVehicle() {
        // A failed safety item holds the vehicle, which gives the clearance a reason.
        runBlocking {
            // Builds one answer per key the server lists and fails only brakes; every answer
            // carries a note, as a failed safety item needs one.
            val items = scholar.vehicleCheck().getJSONArray("items")
            val answers = JSONArray()
            for (i in 0 until items.length()) {
                val key = items.getJSONObject(i).getString("key")
                answers.put(JSONObject().put("key", key).put("ok", key != "brakes").put("note", "soft"))
            }
            scholar.submitVehicleCheck(JSONObject().put("items", answers))
        }
        openTab("Profile")
        compose.waitText("Sipho Ndlovu")
        compose.onNodeWithText("SN").assertExists()
        compose.onNodeWithText("+27821234567").assertExists()
        compose.onNodeWithText("★ 4.8 · 312 trips · since 2021-03-15").assertExists()
        compose.onNodeWithText("Not cleared to drive").assertExists()
        // Matched as a substring, because text comes before the failed item's label.
        compose.onNodeWithText(": Brakes and handbrake hold", substring = true).assertExists()
        compose.onNodeWithText("Toyota Quantum").assertExists()
        compose.onNodeWithText("CA 482-119 · White · 14 seats").assertExists()
    }
}

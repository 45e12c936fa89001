/*
 * Tests the trip manifest: marking learners, ending the trip, the location service started and
 * stopped around the trip, and a row's busy state while its call runs. ManifestTest uses a queued
 * dispatcher and semantics clicks, like the other screen tests. ManifestBusyTest keeps the default
 * dispatcher, so the app's calls run off the main thread and can be stalled by holding the
 * server's monitor. Results are checked against the attendance and active trip the server records.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.waitText
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.ScholarLocationService
import za.co.raltevex.urbanflowscholar.service.ScholarService

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    // A queued dispatcher runs the screens' coroutines, their calls included, on the main thread; the default
    // one resumes them on the IO thread, where navigating after a call throws
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The component the manifest is expected to start when a trip opens and to stop when it ends.
     */
    private val service = ComponentName(app, ScholarLocationService::class.java)

    /**
     * Clicks the i-th node with this text, since several rows share labels such as Mark boarded.
     */
    private fun tap(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Starts a trip from Home and waits for the first learner's row before reading the new trip's
     * ID from the server.
     */
    private fun openNewTrip(): String {
        compose.waitText("Start Next Trip"); tap("Start Next Trip"); compose.waitText("Thandi Mokoena")
        return host.server.activeTripId()!!
    }

    @Test
    fun marksLearnersAndEndsTheTrip() {
        // Fine location is granted before the trip opens; the test then expects the location
        // service to start with the trip ID as its extra.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val tripId = openNewTrip()
        compose.onAllNodesWithText("Grade 4")[0].assertExists()
        val started = shadowOf(app).nextStartedService
        assertEquals(service to tripId, started.component to started.getStringExtra("tripId"))

        tap("Mark boarded") // Thandi, the first pickup
        compose.waitText("Mark dropped off")
        tap("Mark dropped off")
        compose.waitText("Dropped off")
        tap("Not here") // now Liam's row
        compose.waitText("Liam van der Merwe not here?")
        tap("Mark as not here")
        compose.waitText("Not at the pickup point")
        // The two learners left unmarked are recorded ABSENT, next to the dropped-off and
        // not-at-pickup rows.
        assertEquals(mapOf("lrn-1" to "DROPPED_OFF", "lrn-2" to "NOT_AT_PICKUP", "lrn-3" to "ABSENT", "lrn-4" to "ABSENT"),
            host.server.attendance(tripId))

        // End opens a confirmation and End trip confirms it; Home then reloads, the server has no
        // active trip and the service is stopped.
        tap("End"); tap("End trip")
        compose.waitText("Start Next Trip") // Home, loaded again
        assertNull(host.server.activeTripId())
        assertEquals(service, shadowOf(app).nextStoppedService.component)
    }
}

// The default rule: the calls' IO then runs off the main thread, so the stand-in can be held mid-call
@RunWith(RobolectricTestRunner::class)
class ManifestBusyTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    private fun notHere(i: Int) = compose.onAllNodesWithText("Not here")[i]

    @Test
    fun rowIsBusyOnlyWhileItsOwnCallRunsEvenWhenItFails() {
        compose.waitText("Start Next Trip")
        val trips = ScholarService(ApiClient(TokenStorage(ApplicationProvider.getApplicationContext())))
        // The trip is started through the service; switching tabs reloads Home so the manifest can
        // be reopened with Continue Trip.
        val tripId = runBlocking { trips.startTrip().id }
        tap("Trips"); tap("Home"); compose.waitText("Continue Trip"); tap("Continue Trip"); compose.waitText("Thandi Mokoena")
        // Thandi is boarded from another phone, so the app's own call is refused
        runBlocking { trips.markBoarded(tripId, "lrn-1") }
        synchronized(host.server) { // the stand-in answers nothing while this holds its lock
            tap("Mark boarded")
            // The held lock leaves the tapped row's call waiting, so only that row's Not here is
            // disabled while the next row's stays enabled.
            notHere(0).assertIsNotEnabled()
            notHere(1).assertIsEnabled()
        }
        // Once the lock is released the server refuses the repeat boarding, and the row's buttons
        // are enabled again after the failure.
        compose.waitText("Could not mark Thandi Mokoena as boarded: Thandi Mokoena has already boarded.")
        notHere(0).assertIsEnabled()
        compose.onAllNodesWithText("Mark boarded")[0].assertIsEnabled()
    }
}

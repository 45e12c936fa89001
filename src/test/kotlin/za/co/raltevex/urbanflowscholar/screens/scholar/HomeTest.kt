/*
 * Tests the home screen of a signed-in driver: its summary, its links to other screens, starting
 * and continuing a trip, a refusal from the server, and the SOS flow. A queued dispatcher keeps
 * the screens' coroutines on the main thread, so taps go through semantics actions and back
 * presses go through the activity's dispatcher on the UI thread. Trips and sessions are set up
 * directly through the service classes, and the outcomes are read back from what the server
 * recorded.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.Host
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.waitText
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage
import za.co.raltevex.urbanflowscholar.service.AuthService
import za.co.raltevex.urbanflowscholar.service.ScholarService

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val host = HostRule(signedIn = true)
    // A queued dispatcher runs the screens' coroutines, their calls included, on the main thread; the default
    // one resumes them on the IO thread, where navigating after a call throws
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Clicks by semantics: performScrollTo never ends under a queued dispatcher
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Sends a system back press through the activity's dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun showsTheDayAndOpensItsWays() {
        compose.waitText("Hello, Sipho")
        // Each text is asserted on its own, with itself as the message, so a failure names the
        // missing text.
        for (t in listOf("Cleared to drive", "Toyota Quantum", "CA 482-119 · White · 14 seats",
                "Today's pre-trip check not done yet", "Thandi Mokoena", "Silverleaf Primary School",
                "4 learners on your vehicle")) {
            compose.onNodeWithText(t).assertExists(t)
        }
        // Each link is opened and left with back, and Home must reappear before the next tap.
        tap("Pre-trip check"); compose.waitText("Pre-trip Check"); back(); compose.waitText("Hello, Sipho")
        tap("Schools"); compose.waitText("The schools of the learners on your vehicle."); back(); compose.waitText("Hello, Sipho")
        tap("Settings"); compose.waitText("Help & Training")
    }

    @Test
    fun startsThenContinuesTheTrip() {
        compose.waitText("Start Next Trip")
        tap("Start Next Trip")
        compose.waitText("Trip manifest")
        // The trip made active on start must still be the open one after Continue Trip, so
        // continuing does not start a second trip.
        val tripId = host.server.activeTripId()!!
        back()
        compose.waitText("Continue Trip")
        tap("Continue Trip")
        compose.waitText("Trip manifest")
        assertEquals(tripId, host.server.activeTripId())
    }

    @Test
    fun refusalShowsOnHome() {
        compose.waitText("Start Next Trip")
        // The office's stand-in now has an expired document on file; the driver signs in there again
        val seed = File("stubs/server/seed.json").readText().replace("\"expiresInDays\": 21", "\"expiresInDays\": -2")
        val server = Host.freshServer(seed)
        val storage = TokenStorage(app)
        // Logs in with the code this server recorded for its seed phone, which stores the tokens
        // the app sends on its next call.
        runBlocking {
            AuthService(ApiClient(storage), storage).requestLogin(server.seedPhone)
            AuthService(ApiClient(storage), storage).verifyLoginOtp(server.seedPhone, server.lastCode(server.seedPhone)!!)
        }
        tap("Start Next Trip")
        compose.waitText("You can't start a school trip: Police clearance certificate expired on", substring = true)
        // The refusal must leave no active trip on this server.
        assertEquals(null, server.activeTripId())
    }

    @Test
    fun sosNeedsAFixThenSendsItWithTheTrip() {
        compose.waitText("Start Next Trip")
        // Without location permission no position is available, so sending SOS reports the
        // failure.
        tap("SOS"); tap("Send SOS")
        compose.waitText("Could not get your location. Call Control now.")

        // The trip is started outside the UI; switching tabs reloads Home, which then offers
        // Continue Trip, and the SOS is expected to carry this trip's ID.
        val tripId = runBlocking { ScholarService(ApiClient(TokenStorage(app))).startTrip().id }
        tap("Trips"); tap("Home") // Home loads again
        compose.waitText("Continue Trip")
        // With fine location granted and GPS enabled, the request waits for a position, and the
        // screen shows Sending… until one arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap("SOS"); tap("Send SOS")
        compose.waitText("Sending…")
        // The simulated location completes the request; the server must record exactly one panic
        // event with these coordinates and the trip ID.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.93; longitude = 18.42 })
        compose.waitText("SOS sent. The Control Room has been alerted.")
        val e = host.server.panicEvents().single()
        assertEquals(listOf(-33.93, 18.42, tripId), listOf(e.lat, e.lng, e.tripId))
    }
}

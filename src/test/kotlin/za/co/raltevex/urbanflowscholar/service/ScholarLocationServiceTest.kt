/*
 * Runs ScholarLocationService under Robolectric against the host's server, with fine location
 * granted and a GPS fix simulated, and checks that the fix is posted to the trip and that the
 * service stops itself only on the answers that end the trip. start() prepares permission and
 * location, then starts the service with a tripId extra. stops() treats a new "ScholarLocation"
 * log line as the sign that a server answer was handled. Every controller is kept so that each
 * test can destroy all its services at the end.
 */
package za.co.raltevex.urbanflowscholar.service

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage

@RunWith(RobolectricTestRunner::class)
class ScholarLocationServiceTest {
    @get:Rule val host = HostRule(signedIn = true)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * lazy, so the client and its token storage are built on first use inside a test method, not
     * when the test class is constructed.
     */
    private val scholar by lazy { ScholarService(ApiClient(TokenStorage(app))) }
    /**
     * Holds every controller from start(), including those made inside stops(), so that each test
     * can destroy them all.
     */
    private val started = mutableListOf<ServiceController<ScholarLocationService>>()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Checks cond every 50 ms; once 10 s pass, check throws IllegalStateException("timed out:
        // …") and the test fails.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(50) }
    }

    // The GPS has a fix before the start, so the first loop tick sends it at once.
    private fun start(tripId: String): ScholarLocationService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.93; longitude = 18.42; accuracy = 5f; time = System.currentTimeMillis()
        })
        val c = Robolectric.buildService(ScholarLocationService::class.java, Intent().putExtra("tripId", tripId))
        started += c
        // startId is the number of services started so far, so successive starts in one test get
        // the ids 1, 2, 3 and so on.
        return c.create().startCommand(0, started.size).get()
    }

    private fun stops(tripId: String): Boolean {
        // The wait is for one line more than this count, so lines logged by earlier services in
        // the same test do not count. On the fourth call in the second test, the count already
        // holds the lines from the first three.
        val logs = ShadowLog.getLogsForTag("ScholarLocation").size
        val s = start(tripId)
        waitFor("answer for $tripId") { ShadowLog.getLogsForTag("ScholarLocation").size > logs }
        // True only if the service called stopSelf by the time its log line appeared.
        return shadowOf(s).isStoppedBySelf
    }

    @Test
    fun sendsTheFreshestFixForTheTrip() {
        val trip = runBlocking { scholar.startTrip() }
        val s = start(trip.id)
        waitFor("a fix") { host.server.tripLocations(trip.id).isNotEmpty() }
        val fix = host.server.tripLocations(trip.id).first()
        // The first stored fix must match the simulated position to within 1e-9 degrees.
        assertEquals(-33.93, fix.lat, 1e-9)
        assertEquals(18.42, fix.lng, 1e-9)
        // A successful post must leave the service running.
        assertFalse(shadowOf(s).isStoppedBySelf)
        started.forEach { it.destroy() }
    }

    @Test
    fun stopsOnlyWhenTheServerSaysTheTripIsOver() {
        val trip = runBlocking { scholar.startTrip() }
        // A trip id that lands on another route: a 400 that does not say "not active".
        assertFalse(stops("../driver/emergency-contacts?"))
        assertTrue(stops("no-such-trip")) // 404
        runBlocking { scholar.endTrip(trip.id) }
        assertTrue(stops(trip.id)) // 400 "Trip is not active"
        // Clearing only access tokens would still let the client refresh; clearing both leaves the
        // session with no way back.
        host.server.revokeAllTokens()
        assertTrue(stops(trip.id)) // 401: the session can't be refreshed
        // Destroys every service, both those still running and those that stopped themselves.
        started.forEach { it.destroy() }
    }
}

/*
 * Checks, under Robolectric with a signed-in host, that the messaging service turns only
 * scholar-type data messages into notifications on the scholar_alerts channel that open
 * MainActivity, and that a new push token reaches the server tied to the signed-in phone. The
 * first test creates MainActivity and confirms the channel exists before any message is handed to
 * the service.
 */
package za.co.raltevex.urbanflowscholar.service

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.raltevex.urbanflowscholar.HostRule
import za.co.raltevex.urbanflowscholar.MainActivity

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val host = HostRule(signedIn = true)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Each call builds and creates a new service instance; it is never started or bound, and its
     * callbacks are called directly.
     */
    private fun service() = Robolectric.buildService(ScholarMessagingService::class.java).create().get()
    /**
     * Only the data payload varies by type; title and body stay fixed, so the text checked below
     * comes from here.
     */
    private fun message(type: String) = RemoteMessage.Builder("x@fcm.googleapis.com")
        .setData(mapOf("type" to type, "title" to "Trip started", "body" to "Thandi is on board")).build()

    @Test
    fun scholarMessagesBecomeNotificationsThatOpenTheApp() {
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertNotNull(nm.getNotificationChannel("scholar_alerts"))
        val s = service()
        // A type outside the scholar ones must post nothing, which the empty notification list
        // confirms.
        s.onMessageReceived(message("driver_payout"))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        s.onMessageReceived(message("scholar_trip_started"))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("scholar_alerts", n.channelId)
        assertEquals("Thandi is on board", shadowOf(n).contentText)
        // contentIntent is a PendingIntent; its shadow gives back the Intent it wraps, whose
        // component must be MainActivity.
        val opens = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
    }

    @Test
    fun newTokenReachesTheServerWhenSignedIn() {
        service().onNewToken("fcm-token-1")
        // The test polls every 50 ms for up to 10 s so that an upload made off the calling thread
        // is still seen.
        val end = System.currentTimeMillis() + 10_000
        while (host.server.pushDevices().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        // On timeout the list is still empty and single() throws, failing the test; a duplicate
        // registration fails it too.
        val device = host.server.pushDevices().single()
        // Token and phone are compared as one pair, so a wrong value in either fails a single
        // assertion.
        assertEquals("fcm-token-1" to "+27821234567", device.fcmToken to device.phone)
    }
}

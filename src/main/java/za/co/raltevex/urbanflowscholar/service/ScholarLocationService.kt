/*
 * Runs a foreground service that shares the device's position with the backend during one trip,
 * identified by a trip id passed in the start intent. A location listener on the main thread keeps
 * the best recent fix in two volatile fields. A coroutine on the IO dispatcher reads that fix
 * every 15 seconds and sends it through ScholarService. The service stops itself when the
 * backend's error responses show the trip has ended. Callers use the companion's start and stop,
 * and start checks location permission first.
 */
package za.co.raltevex.urbanflowscholar.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.data.TokenStorage

private const val TAG = "ScholarLocation"

private const val CHANNEL_ID = "scholar_trip_location"

/**
 * Fixed id, so a restart or re-point of the service replaces the same ongoing notification rather
 * than adding a second one.
 */
private const val NOTIFICATION_ID = 41

/** Push a fix to the backend every this often (while the trip is active). */
private const val SEND_EVERY_MS = 15_000L

/** Only send a fix if it's no older than this. */
private const val FRESH_MS = 60_000L

/**
 * Shares the vehicle's position with the scholar backend while a school trip runs
 * so parents can follow the vehicle.
 *
 * Started with [Companion.start] and stopped with [Companion.stop]. Requires a location
 * permission and runs as a foreground service. The service also stops itself as soon as
 * the backend reports the trip is no longer active.
 */
class ScholarLocationService : Service() {

    private lateinit var scholarService: ScholarService
    private lateinit var locationManager: LocationManager
    /**
     * The SupervisorJob keeps a failed child from cancelling the scope; onDestroy cancels the
     * whole scope, which ends the send loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var tripId: String? = null
    private var loop: Job? = null

    /**
     * Written by the listener on the main looper and read by sendLoop on an IO thread, which is
     * why both fields are volatile.
     */
    @Volatile private var latest: Location? = null
    @Volatile private var latestAt: Long = 0L   //SystemClock.elapsedRealtime() of latest

    /**
     * Keeps the best recent fix: a new fix replaces the stored one if none is stored, if the
     * stored one is over 10 s old, or if it is at least as accurate. For example, a stored 20 m
     * fix taken 4 s ago survives a 35 m fix, but the same 35 m fix replaces it once 12 s have
     * passed.
     */
    private val listener = LocationListener { loc ->
        val now = SystemClock.elapsedRealtime()
        val current = latest
        if (current == null ||
            now - latestAt > 10_000L ||
            loc.accuracy <= current.accuracy) {
            latest = loc
            latestAt = now
        }
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val tokenStorage = TokenStorage(applicationContext)
        scholarService = ScholarService(ApiClient(tokenStorage))
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "School trip location", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val tid = intent?.getStringExtra(EXTRA_TRIP_ID)
        // A missing trip id or a revoked permission ends the service before it goes to the
        // foreground.
        if (tid == null || !hasPermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Must run soon after startForegroundService; the location type is passed only on API
            // 29 and above.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, buildNotification(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        } catch (e: Exception) {
            Log.w(TAG, "startForeground refused", e)
            stopSelf()
            return START_NOT_STICKY
        }
        // The same trip with a live loop is left alone, so repeated start calls do not reset
        // listeners or restart the 15 s cadence.
        if (tripId == tid && loop?.isActive == true) return START_REDELIVER_INTENT
        tripId = tid
        listen()
        // Cancels any loop for an earlier trip before starting one for the new id.
        loop?.cancel()
        loop = scope.launch { sendLoop(tid) }
        // Asks the system to redeliver the intent after it kills the service, so the trip id comes
        // back on restart.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        try { locationManager.removeUpdates(listener) } catch (_: Exception) {}
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("School trip in progress")
        .setContentText("Parents can follow the vehicle until the trip ends.")
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

    private fun listen() {
        // Removes any earlier registration so a second call to listen does not register the
        // listener twice.
        try { locationManager.removeUpdates(listener) } catch (_: Exception) {}
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        for (p in providers) {
            try {
                if (locationManager.isProviderEnabled(p)) {
                    // Asks for updates every 5 s with no minimum distance, delivered on the main
                    // looper.
                    locationManager.requestLocationUpdates(
                        p, 5_000, 0f, listener, Looper.getMainLooper())
                    locationManager.getLastKnownLocation(p)?.let {
                        // Seeds the fix only when nothing is stored yet, stamped with the fix's
                        // own time, so an old fix is not sent as fresh.
                        if (latest == null) { latest = it; latestAt = it.elapsedRealtimeNanos / 1_000_000 }
                    }
                }
            } catch (e: Exception) { Log.w(TAG, "provider $p unavailable", e) }
        }
    }

    private suspend fun sendLoop(tid: String) {
        while (scope.isActive) {
            val loc = latest
            if (loc != null) {
                val age = SystemClock.elapsedRealtime() - latestAt
                // A fix 60 s old or older is not sent, but the loop keeps polling in case a
                // fresher one arrives.
                if (age < FRESH_MS) {
                    try {
                        scholarService.sendLocation(tid, loc.latitude, loc.longitude)
                    } catch (e: ApiException) {
                        when (e.statusCode) {
                            // These codes are taken to mean the trip is over: the service stops
                            // and the loop returns.
                            401, 403, 404 -> {
                                Log.i(TAG, "trip no longer active -- stopping location sharing")
                                stopSelf()
                                return
                            }
                            400 -> {
                                //a 400 mentioning "not active" also means the trip is over
                                if (e.message?.contains("not active", ignoreCase = true) == true) {
                                    Log.i(TAG, "trip no longer active -- stopping location sharing")
                                    stopSelf()
                                    return
                                }
                                Log.w(TAG, "location not accepted (${e.statusCode})")
                            }
                            else -> Log.w(TAG, "location not accepted (${e.statusCode})")
                        }
                    } catch (e: Exception) {
                        //offline / signal lost -- retry next tick
                        Log.w(TAG, "location send failed (no signal?)", e)
                    }
                }
            }
            delay(SEND_EVERY_MS)
        }
    }

    companion object {
        private const val EXTRA_TRIP_ID = "tripId"

        fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED

        /** Start (or re-point) location sharing for [tripId]. No-op until permission is granted. */
        fun start(context: Context, tripId: String) {
            // Without fine or coarse location permission this returns without starting anything.
            if (!hasPermission(context)) return
            val i = Intent(context, ScholarLocationService::class.java).putExtra(EXTRA_TRIP_ID, tripId)
            try {
                ContextCompat.startForegroundService(context, i)
            } catch (e: Exception) {
                Log.w(TAG, "could not start location sharing", e)
            }
        }

        /** Stop sharing. */
        fun stop(context: Context) {
            // Triggers onDestroy, which removes the listener and cancels the send loop.
            context.stopService(Intent(context, ScholarLocationService::class.java))
        }
    }
}

/*
 * Waits for one location update on behalf of a suspended caller: the first fix unregisters the
 * listener and resumes the continuation with that location, while provider and status callbacks do
 * nothing.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class ScholarHomeScreenFreshLocationListener internal constructor(
    private val locationManager: LocationManager,
    private val cont: CancellableContinuation<Location?>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        try {
            // Unregistering before resuming keeps later updates from reaching a finished
            // continuation.
            locationManager.removeUpdates(this)
        } catch (e: Exception) {
            // The listener may already be unregistered
        }
        // Guards against resuming a continuation that is already cancelled or completed.
        if (cont.isActive) {
            cont.resume(location)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
}

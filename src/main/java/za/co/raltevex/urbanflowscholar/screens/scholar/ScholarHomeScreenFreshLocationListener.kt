package za.co.raltevex.urbanflowscholar.screens.scholar

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation

/**
 * Hands the first location update to a suspended caller, then stops listening.
 */
public class ScholarHomeScreenFreshLocationListener : LocationListener {
    private final val locationManager: LocationManager

    private final val cont: CancellableContinuation<Location?>

    internal constructor(locationManager: LocationManager, cont: CancellableContinuation<Location?>) {
        this.locationManager = locationManager
        this.cont = cont
    }

    public override fun onLocationChanged(location: Location) {
        try {
            // Unregister first so no further updates arrive after the single result.
            this.locationManager.removeUpdates(this)
        } catch (e: Exception) {
            // The listener may already be unregistered
        }
        // A second update or a cancelled wait must not resume the continuation again, which would
        // throw.
        if (this.cont.isActive) {
            this.cont.resumeWith(Result.success(location))
        }
    }

    @Deprecated("Deprecated in Java")
    public override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    public override fun onProviderEnabled(provider: String) {
    }

    public override fun onProviderDisabled(provider: String) {
    }
}

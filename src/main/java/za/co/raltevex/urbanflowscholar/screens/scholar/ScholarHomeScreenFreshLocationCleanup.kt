package za.co.raltevex.urbanflowscholar.screens.scholar

import android.location.LocationManager

/**
 * Unregisters the listener whenever it is invoked; the completion or cancellation cause is
 * ignored.
 */
internal class ScholarHomeScreenFreshLocationCleanup(
    public final val locationManager: LocationManager,
    public final val listener: ScholarHomeScreenFreshLocationListener
) : (Throwable?) -> Unit {
    public override fun invoke(p0: Throwable?) {
        try {
            locationManager.removeUpdates(listener)
        } catch (e: Exception) {
            // The listener may already be unregistered
        }
    }
}

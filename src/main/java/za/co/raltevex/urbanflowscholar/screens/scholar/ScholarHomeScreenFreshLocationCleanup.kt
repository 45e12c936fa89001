/*
 * Acts as a cancellation handler that takes an optional cause and unregisters the fresh-location
 * listener from the location manager.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.location.LocationManager

internal class ScholarHomeScreenFreshLocationCleanup(
    val locationManager: LocationManager,
    val listener: ScholarHomeScreenFreshLocationListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            // Exceptions from removal are swallowed so the handler does not throw them.
            locationManager.removeUpdates(listener)
        } catch (e: Exception) {
            // The listener may already be unregistered
        }
    }
}

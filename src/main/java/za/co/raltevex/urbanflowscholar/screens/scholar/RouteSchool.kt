/*
 * Bundles a school's name, nullable location and bell-time fields, and its learners.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

internal data class RouteSchool(
    val name: String, val area: String?, val address: String?,
    val lat: Double?, val lng: Double?, val bellTime: String?, val learners: List<String>
)

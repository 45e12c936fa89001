/*
 * A stop with text time, type and state, nullable coordinates, learner count.
 */
package za.co.raltevex.urbanflowscholar.model

data class HomeStop(
    val time: String,
    val type: String,
    val title: String,
    val subtitle: String,
    val lat: Double?,
    val lng: Double?,
    val learners: Int,
    val state: String,
)

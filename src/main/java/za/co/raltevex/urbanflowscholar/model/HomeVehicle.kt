/*
 * Vehicle: registration and seats required; make, model and colour nullable.
 */
package za.co.raltevex.urbanflowscholar.model

data class HomeVehicle(
    val registration: String,
    val make: String?,
    val model: String?,
    val colour: String?,
    val seats: Int,
)

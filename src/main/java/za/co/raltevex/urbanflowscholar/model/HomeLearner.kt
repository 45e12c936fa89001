/*
 * Learner record whose status is plain text defaulting to WAITING, which AttendanceStatus.parse
 * maps to ABSENT.
 */
package za.co.raltevex.urbanflowscholar.model

data class HomeLearner(
    val id: String,
    val fullName: String,
    val grade: String?,
    val school: String?,
    val pickupAddress: String?,
    val pickupTime: String?,
    val status: String = "WAITING",
    val pickedUpAt: String? = null,
    val droppedOffAt: String? = null,
)

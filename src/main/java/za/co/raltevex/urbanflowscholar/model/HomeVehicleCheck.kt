/*
 * Check status: done today, passed, defect count, text times, blocked items.
 */
package za.co.raltevex.urbanflowscholar.model

data class HomeVehicleCheck(
    val doneToday: Boolean,
    val passed: Boolean,
    val at: String?,
    val defects: Int,
    val blockedSince: String?,
    val blockedItems: List<String>,
)

/*
 * Records the entry's child as not at pickup for the stored trip and returns the updated
 * attendance from the service; exceptions pass to the caller.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import za.co.raltevex.urbanflowscholar.model.ScholarAttendance
import za.co.raltevex.urbanflowscholar.service.ScholarService

internal class MarkNotAtPickupAction(
    private val scholarService: ScholarService,
    private val tripId: String,
    private val entry: ScholarAttendance,
) {
    suspend operator fun invoke(): ScholarAttendance =
        scholarService.markNotAtPickup(
            tripId,
            entry.childId,
        )
}

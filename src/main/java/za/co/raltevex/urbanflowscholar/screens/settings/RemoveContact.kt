/*
 * Deletes a contact through the service, then reports back through shared Compose state instead of
 * a return value.
 */
package za.co.raltevex.urbanflowscholar.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import za.co.raltevex.urbanflowscholar.service.ScholarService

/** Delete a contact and refresh the list. */
internal suspend fun removeContact(
    service: ScholarService,
    contact: Contact,
    reload: MutableIntState,
    contactError: MutableState<String?>,
) {
    try {
        service.deleteEmergencyContact(contact.id)
        // Runs only after the delete succeeds; the bump tells observers to reload.
        reload.intValue++
    } catch (e: Exception) {
        contactError.value = "Could not remove ${contact.name}."
    }
}

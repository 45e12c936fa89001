/*
 * Adds a contact using the trimmed name and the phone argument (not newPhone's value), then resets
 * the form and bumps reload; failures set contactError instead.
 */
package za.co.raltevex.urbanflowscholar.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.service.ScholarService

/** Save the new contact, reset the form and refresh the list; always clears [busy]. */
internal suspend fun saveNewContact(
    service: ScholarService,
    phone: String,
    newName: MutableState<String>,
    newPhone: MutableState<String>,
    reload: MutableIntState,
    contactError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        service.addEmergencyContact(newName.value.trim(), phone)
        newName.value = ""
        // Resets to the +27 prefix rather than to empty.
        newPhone.value = "+27"
        reload.intValue++
    } catch (e: ApiException) {
        // Caught before the generic Exception, so the API's own message is shown.
        contactError.value = e.message
    } catch (e: Exception) {
        contactError.value = "Could not save the contact. Check your connection."
    } finally {
        busy.value = false
    }
}

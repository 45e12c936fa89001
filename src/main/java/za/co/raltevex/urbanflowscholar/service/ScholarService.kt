/*
 * Wraps the shared ApiClient for the scholar-transport endpoints, turning JSON responses into
 * ScholarTrip, ScholarHome and ScholarAttendance models or handing back raw JSONObject and
 * JSONArray values. Each method is a suspend call that builds its path from the given ids and may
 * send a JSON body. Most methods cast the response to the expected JSON type, so an unexpected
 * shape fails at the cast. Trips come from startTrip, and their ids feed the end, location,
 * attendance and panic calls.
 */
package za.co.raltevex.urbanflowscholar.service

import org.json.JSONArray
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.model.ScholarAttendance
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.model.ScholarTrip

/**
 * Scholar client — endpoints under /scholar/.
 */
class ScholarService(private val apiClient: ApiClient) {

    suspend fun startTrip(): ScholarTrip {
        // Posts with no body; the server creates the trip, and the id in the returned ScholarTrip
        // is what later trip calls need.
        val result = apiClient.post("/scholar/trips") as JSONObject
        return ScholarTrip.fromJson(result)
    }

    suspend fun endTrip(tripId: String): ScholarTrip {
        val result = apiClient.post("/scholar/trips/$tripId/end") as JSONObject
        return ScholarTrip.fromJson(result)
    }

    suspend fun listTrips(): List<ScholarTrip> {
        val result = apiClient.get("/scholar/trips")
        // Falls back to reparsing the response's string form, so JSON array text still works,
        // while any other text throws JSONException.
        val array = result as? JSONArray ?: JSONArray(result.toString())
        // Maps each index to a trip, so an empty array gives an empty list and a non-object
        // element throws.
        return (0 until array.length()).map { ScholarTrip.fromJson(array.getJSONObject(it)) }
    }

    suspend fun getTrip(tripId: String): ScholarTrip {
        val result = apiClient.get("/scholar/trips/$tripId") as JSONObject
        return ScholarTrip.fromJson(result)
    }

    suspend fun sendLocation(tripId: String, lat: Double, lng: Double) {
        // Uses the keys lat and lng, unlike the latitude and longitude keys in sendPanic, and
        // ignores the response.
        apiClient.post("/scholar/trips/$tripId/location", JSONObject().put("lat", lat).put("lng", lng))
    }

    suspend fun home(): ScholarHome {
        val result = apiClient.get("/scholar/driver/home") as JSONObject
        return ScholarHome.fromJson(result)
    }

    suspend fun sendPanic(lat: Double, lng: Double, tripId: String?) {
        val body = JSONObject()
            .put("latitude", lat)
            .put("longitude", lng)
        // The trip id is added only when given, so a panic raised outside a trip carries just the
        // coordinates.
        if (tripId != null) body.put("scholarTripId", tripId)
        apiClient.post("/scholar/panic-events", body)
    }

    // ─── Attendance ─────────────────────────────────────────────────────

    suspend fun markBoarded(tripId: String, childId: String, location: String? = null): ScholarAttendance {
        // With no location the body is null, so the board request is posted without one.
        val body = location?.let { JSONObject().put("location", it) }
        val result = apiClient.post("/scholar/trips/$tripId/attendance/$childId/board", body) as JSONObject
        return ScholarAttendance.fromJson(result)
    }

    suspend fun markDroppedOff(tripId: String, childId: String): ScholarAttendance {
        val result = apiClient.post("/scholar/trips/$tripId/attendance/$childId/dropoff") as JSONObject
        return ScholarAttendance.fromJson(result)
    }

    suspend fun markNotAtPickup(tripId: String, childId: String): ScholarAttendance {
        val result = apiClient.post("/scholar/trips/$tripId/attendance/$childId/not-at-pickup") as JSONObject
        return ScholarAttendance.fromJson(result)
    }

    // ─── Vehicle check / Schools / Docs / Emergency contacts ─────────────

    suspend fun vehicleCheck(): JSONObject =
        apiClient.get("/scholar/driver/vehicle-check") as JSONObject

    suspend fun submitVehicleCheck(body: JSONObject): JSONObject =
        apiClient.post("/scholar/driver/vehicle-check", body) as JSONObject

    suspend fun schools(): JSONArray =
        apiClient.get("/scholar/driver/schools") as JSONArray

    suspend fun documents(): JSONArray =
        apiClient.get("/scholar/driver/documents") as JSONArray

    suspend fun emergencyContacts(): JSONArray =
        apiClient.get("/scholar/driver/emergency-contacts") as JSONArray

    suspend fun addEmergencyContact(name: String, phone: String): JSONObject {
        val body = JSONObject().put("name", name).put("phone", phone)
        return apiClient.post("/scholar/driver/emergency-contacts", body) as JSONObject
    }

    suspend fun deleteEmergencyContact(id: String) {
        apiClient.delete("/scholar/driver/emergency-contacts/$id")
    }
}

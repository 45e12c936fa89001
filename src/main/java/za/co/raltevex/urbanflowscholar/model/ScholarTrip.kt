package za.co.raltevex.urbanflowscholar.model

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

data class ScholarTrip(
    val id: String,
    val driverId: String,
    val vehicleId: String,
    val status: ScholarTripStatus,
    val startedAt: Instant?,
    val endedAt: Instant?,
    /**
     * Null when the payload carries no attendance array, so "absent" stays distinct from "none".
     */
    val attendance: List<ScholarAttendance>?,
) {
    companion object {
        fun fromJson(json: JSONObject): ScholarTrip {
            // id, driverId and vehicleId are required; getString throws JSONException when any is
            // missing. Timestamps must be ISO-8601 instants; Instant.parse throws on any other text.
            return ScholarTrip(
                id = json.getString("id"),
                driverId = json.getString("driverId"),
                vehicleId = json.getString("vehicleId"),
                status = ScholarTripStatus.parse(json.optStringOrNull("status")),
                startedAt = json.optStringOrNull("startedAt")?.let(Instant::parse),
                endedAt = json.optStringOrNull("endedAt")?.let(Instant::parse),
                attendance = if (json.has("attendance") && !json.isNull("attendance")) {
                    val arr = json.getJSONArray("attendance")
                    (0 until arr.length()).map {
                        // One malformed attendance entry fails parsing of the whole trip.
                        ScholarAttendance.fromJson(arr.getJSONObject(it))
                    }
                } else {
                    null
                },
            )
        }
    }
}

/**
 * Absent or explicit null gives null; getString runs only when a value exists.
 */
@Throws(JSONException::class)
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

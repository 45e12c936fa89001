package za.co.raltevex.urbanflowscholar.model

import java.time.Instant
import org.json.JSONObject

/**
 * Per-child attendance row for a trip. [child] is present only when the JSON embeds it;
 * [boardedAt] and [alightedAt] are null until those moments are recorded.
 */
data class ScholarAttendance(
    val id: String,
    val scholarTripId: String,
    val childId: String,
    val child: ScholarChild?,
    val status: AttendanceStatus,
    val boardedAt: Instant?,
    val alightedAt: Instant?,
    val boardingNotes: String? = null,
) {
    companion object {
        /**
         * Throws JSONException when id, scholarTripId or childId is missing. A boardedAt or
         * alightedAt that is present but malformed makes Instant.parse throw, so one bad timestamp
         * fails the whole row.
         */
        fun fromJson(json: JSONObject): ScholarAttendance = ScholarAttendance(
            id = json.getString("id"),
            scholarTripId = json.getString("scholarTripId"),
            childId = json.getString("childId"),
            child = if (json.has("child") && !json.isNull("child")) ScholarChild.fromJson(json.getJSONObject("child")) else null,
            status = AttendanceStatus.parse(json.optStringOrNull("status")),
            boardedAt = json.optStringOrNull("boardedAt")?.let(Instant::parse),
            alightedAt = json.optStringOrNull("alightedAt")?.let(Instant::parse),
            boardingNotes = json.optStringOrNull("boardingNotes"),
        )
    }
}

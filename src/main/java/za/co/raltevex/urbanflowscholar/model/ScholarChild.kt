/*
 * Models the child details embedded in an attendance row and builds them from a JSON object.
 */
package za.co.raltevex.urbanflowscholar.model

import org.json.JSONObject

/** Minimal child projection navigated off an attendance row. */
data class ScholarChild(
    val id: String,
    val fullName: String,
    val grade: String?,
    val school: String?,
    val pickupAddress: String?,
    val dropoffAddress: String?,
    /** Reference to the child's photo. */
    val photoRef: String?,
) {
    companion object {
        /**
         * id and fullName are read with getString, so a missing key makes org.json throw a
         * JSONException; the other fields go through optStringOrNull and may be null.
         */
        fun fromJson(json: JSONObject): ScholarChild = ScholarChild(
            id = json.getString("id"),
            fullName = json.getString("fullName"),
            grade = json.optStringOrNull("grade"),
            school = json.optStringOrNull("school"),
            pickupAddress = json.optStringOrNull("pickupAddress"),
            dropoffAddress = json.optStringOrNull("dropoffAddress"),
            photoRef = json.optStringOrNull("photoRef"),
        )
    }
}

/*
 * Turns the scholar home JSON payload into a ScholarHome, building each nested record from its own
 * block with the str, dbl and objects helpers at the bottom of the file. The str and dbl helpers
 * return null for a key that is absent or JSON null, and elvis defaults then fill in required text
 * fields. Missing driver or cleared blocks are treated as empty objects. Missing vehicle or
 * vehicleCheck blocks leave those fields null. Missing learners or schedule arrays become empty
 * lists.
 */
package za.co.raltevex.urbanflowscholar.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The scholar home aggregate: driver name, clearance, vehicle, the active trip id, the learners,
 * the day's schedule and the optional vehicle check.
 */
data class ScholarHome(
    val firstName: String?,
    val lastName: String?,
    val cleared: HomeCleared,
    val vehicle: HomeVehicle?,
    val activeTripId: String?,
    val learners: List<HomeLearner>,
    val schedule: List<HomeStop>,
    val vehicleCheck: HomeVehicleCheck? = null,
) {
    companion object {

        /** Parse the scholar home payload; missing blocks fall back to empty values. */
        fun fromJson(j: JSONObject): ScholarHome {
            // A missing driver block becomes an empty object, so firstName and lastName parse as
            // null instead of failing.
            val driver = j.optJSONObject("driver") ?: JSONObject()
            // With no cleared block, clearance reads as ok false, with an empty title and detail
            // and no reasons.
            val clearedJson = j.optJSONObject("cleared") ?: JSONObject()
            // Unlike driver and cleared, this has no empty fallback, so the vehicle field stays
            // null when the block is absent.
            val vehicleJson = j.optJSONObject("vehicle")
            return ScholarHome(
                firstName = driver.str("firstName"),
                lastName = driver.str("lastName"),
                cleared = HomeCleared(
                    ok = clearedJson.optBoolean("ok", false),
                    title = clearedJson.str("title") ?: "",
                    detail = clearedJson.str("detail") ?: "",
                    reasons = (clearedJson.optJSONArray("reasons") ?: JSONArray())
                        .let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                        .filter { it.isNotBlank() },
                ),
                vehicle = vehicleJson?.let {
                    HomeVehicle(
                        registration = it.str("registration") ?: "",
                        make = it.str("make"),
                        model = it.str("model"),
                        colour = it.str("colour"),
                        seats = it.optInt("seats", 0),
                    )
                },
                activeTripId = j.str("activeTripId"),
                learners = j.optJSONArray("learners")?.objects()?.map {
                    // A learner with no status defaults to WAITING, and a missing id or fullName
                    // becomes an empty string.
                    HomeLearner(
                        id = it.str("id") ?: "",
                        fullName = it.str("fullName") ?: "",
                        grade = it.str("grade"),
                        school = it.str("school"),
                        pickupAddress = it.str("pickupAddress"),
                        pickupTime = it.str("pickupTime"),
                        status = it.str("status") ?: "WAITING",
                        pickedUpAt = it.str("pickedUpAt"),
                        droppedOffAt = it.str("droppedOffAt"),
                    )
                } ?: emptyList(),
                schedule = j.optJSONArray("schedule")?.objects()?.map {
                    // A stop defaults to type pickup and state upcoming, and lat and lng stay null
                    // when absent.
                    HomeStop(
                        time = it.str("time") ?: "",
                        type = it.str("type") ?: "pickup",
                        title = it.str("title") ?: "",
                        subtitle = it.str("subtitle") ?: "",
                        lat = it.dbl("lat"),
                        lng = it.dbl("lng"),
                        learners = it.optInt("learners", 0),
                        state = it.str("state") ?: "upcoming",
                    )
                } ?: emptyList(),
                vehicleCheck = j.optJSONObject("vehicleCheck")?.let { vc ->
                    val blocked = vc.optJSONObject("blocked")
                    // blockedSince is null and blockedItems is empty when the blocked block or its
                    // items array is missing.
                    HomeVehicleCheck(
                        doneToday = vc.optBoolean("doneToday", false),
                        passed = vc.optBoolean("passed", false),
                        at = vc.str("at"),
                        defects = vc.optInt("defects", 0),
                        blockedSince = blocked?.str("since"),
                        blockedItems = blocked?.optJSONArray("items")
                            ?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                            ?: emptyList(),
                    )
                },
            )
        }
    }
}

/**
 * Absent keys and explicit JSON nulls both give null, so callers cannot tell them apart.
 */
internal fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

/**
 * getDouble throws JSONException when the value cannot be read as a number, which aborts the whole
 * parse.
 */
internal fun JSONObject.dbl(key: String): Double? =
    if (has(key) && !isNull(key)) getDouble(key) else null

/**
 * getJSONObject throws if any element is not an object, so one bad entry fails the entire list.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

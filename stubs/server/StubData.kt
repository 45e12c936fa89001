// A stand-in for the app's own REST server (/api/v1), which can't be had here; the start and the
// tests run it on 127.0.0.1. This file: the seed it reads from stubs/server/seed.json and the
// records it keeps in memory (nothing is written back).
package stubs.server

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

class School(val id: String, val name: String, val area: String?, val address: String?, val lat: Double?, val lng: Double?,
    val bellTime: String?)
/** [boardingNotes]: the guardian's note shown on the manifest card. */
class Learner(val id: String, val fullName: String, val grade: String?, val school: School, val pickupAddress: String?,
    val pickupTime: String?, val lat: Double?, val lng: Double?, val boardingNotes: String?)
/** A document on file; with no expiry date and not pending it counts as missing. */
class DriverDoc(val label: String, val expiresAt: LocalDate?, val pending: Boolean, val note: String?)
class CheckItem(val key: String, val label: String, val group: String, val critical: Boolean)
class Vehicle(val id: String, val registration: String, val make: String?, val model: String?, val colour: String?, val seats: Int)
class Driver(val id: String, val phone: String, val firstName: String?, val lastName: String?, val rating: Double?,
    val earlierTrips: Int, val memberSince: String, var verified: Boolean)

class Seed(val driver: Driver, val vehicle: Vehicle, val schools: List<School>, val learners: List<Learner>,
    val documents: List<DriverDoc>, val checklist: List<CheckItem>) {
    companion object {
        /** [today] anchors the documents' `expiresInDays`. */
        fun parse(text: String, today: LocalDate): Seed {
            val j = JSONObject(text)
            val d = j.getJSONObject("driver")
            val v = j.getJSONObject("vehicle")
            val schools = j.getJSONArray("schools").objects().map {
                School(it.getString("id"), it.getString("name"), it.s("area"), it.s("address"), it.d("lat"), it.d("lng"), it.s("bellTime"))
            }
            val learners = j.getJSONArray("learners").objects().map { l ->
                val school = schools.first { it.id == l.getString("schoolId") }
                Learner(l.getString("id"), l.getString("fullName"), l.s("grade"), school, l.s("pickupAddress"),
                    l.s("pickupTime"), l.d("lat"), l.d("lng"), l.s("boardingNotes"))
            }
            val docs = j.getJSONArray("documents").objects().map {
                val days = if (it.has("expiresInDays")) it.getInt("expiresInDays") else null
                DriverDoc(it.getString("label"), days?.let { n -> today.plusDays(n.toLong()) }, it.optBoolean("pending", false),
                    it.s("note"))
            }
            val checklist = j.getJSONArray("checklist").objects().map {
                CheckItem(it.getString("key"), it.getString("label"), it.optString("group", "Vehicle"), it.optBoolean("critical", false))
            }
            return Seed(
                Driver("drv-1", d.getString("phone"), d.s("firstName"), d.s("lastName"), d.d("rating"),
                    d.optInt("totalTrips", 0), d.getString("memberSince"), verified = true),
                Vehicle(v.getString("id"), v.getString("registration"), v.s("make"), v.s("model"), v.s("colour"), v.optInt("seats", 0)),
                schools, learners, docs, checklist,
            )
        }
    }
}

class Attendance(val id: String, val tripId: String, val learner: Learner) {
    var status = "ABSENT"; var boardedAt: Instant? = null; var alightedAt: Instant? = null; var boardedLocation: String? = null
}
class Trip(val id: String, val driver: Driver, val vehicleId: String, val startedAt: Instant) {
    var endedAt: Instant? = null; val rows = mutableListOf<Attendance>(); val fixes = mutableListOf<Fix>()
    val active get() = endedAt == null
}
data class Fix(val lat: Double, val lng: Double, val at: Instant)
data class PanicEvent(val id: String, val phone: String, val lat: Double, val lng: Double, val tripId: String?, val at: Instant)
data class PushDevice(val phone: String, val fcmToken: String, val platform: String)
data class Contact(val id: String, val name: String, val phone: String)
class VehicleCheck(val at: Instant, val defects: Int, val criticalFailed: Int, val odometerKm: Int?, val notes: String?)
class Hold(val since: Instant, val items: MutableList<String>)
class Otp(val code: String, val purpose: String, var used: Boolean = false)

// org.json calls limited to what Android's org.json and the Maven artifact share.
internal fun org.json.JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
internal fun JSONObject.s(k: String): String? = if (has(k) && !isNull(k)) getString(k) else null
internal fun JSONObject.d(k: String): Double? = if (has(k) && !isNull(k)) getDouble(k) else null
/** Puts [v] unless it is null, so absent values are left out rather than written as JSON null. */
internal fun JSONObject.putIf(k: String, v: Any?): JSONObject = if (v != null) put(k, v) else this

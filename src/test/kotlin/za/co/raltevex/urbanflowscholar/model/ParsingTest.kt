/*
 * Checks how the model types read server JSON through fromJson and parse. Missing blocks fall back
 * to defaults, an absent list is kept apart from an empty one, and unknown status strings fall
 * back to a default value. Each test builds JSON with org.json and compares whole data-class
 * values, so a new field or a changed default fails the equality check.
 */
package za.co.raltevex.urbanflowscholar.model

import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

// org.json here is the real one from the android-all jar, so plain JUnit runs these.
class ParsingTest {
    @Test
    fun homeBlocksFallBackToDefaults() {
        // An empty object gives the all-default home: a cleared block with ok false and empty
        // strings, empty learner and schedule lists, and null for every other block.
        assertEquals(
            ScholarHome(null, null, HomeCleared(false, "", ""), null, null, emptyList(), emptyList(), null),
            ScholarHome.fromJson(JSONObject("{}")),
        )
        // Blank and empty reasons are dropped, so of the three entries only the non-blank one
        // reaches cleared.reasons.
        val home = ScholarHome.fromJson(JSONObject("""{"cleared":{"ok":true,"reasons":["Licence expired"," ",""]},
            "learners":[{"id":"l1","fullName":"Ann"}],"schedule":[{"time":"07:00"}],"vehicleCheck":{"doneToday":true}}"""))
        assertEquals(HomeCleared(true, "", "", listOf("Licence expired")), home.cleared)
        // Missing learner fields become null and the status defaults to WAITING; a stop with only
        // a time gets type pickup, a count of 0 and the state upcoming.
        assertEquals(HomeLearner("l1", "Ann", null, null, null, null, "WAITING"), home.learners.single())
        assertEquals(HomeStop("07:00", "pickup", "", "", null, null, 0, "upcoming"), home.schedule.single())
        assertEquals(HomeVehicleCheck(true, false, null, 0, null, emptyList()), home.vehicleCheck)
    }

    @Test
    fun tripAndAttendanceKeepAbsentApartFromEmpty() {
        val trip = """{"id":"t1","driverId":"d1","vehicleId":"v1","status":"ACTIVE","startedAt":"2025-01-06T05:30:00Z"}"""
        assertEquals(
            ScholarTrip("t1", "d1", "v1", ScholarTripStatus.ACTIVE, Instant.parse("2025-01-06T05:30:00Z"), null, null),
            ScholarTrip.fromJson(JSONObject(trip)),
        )
        // An explicit empty array gives an empty list, not the null expected above when the key is
        // missing.
        assertEquals(emptyList<ScholarAttendance>(), ScholarTrip.fromJson(JSONObject(trip).put("attendance", JSONArray())).attendance)
        // startedAt must be a full ISO-8601 instant; a bare time makes fromJson throw instead of
        // falling back to a default.
        assertThrows(DateTimeParseException::class.java) { ScholarTrip.fromJson(JSONObject(trip).put("startedAt", "07:30")) }

        val row = """{"id":"a1","scholarTripId":"t1","childId":"c1","status":"ONBOARD"}"""
        // JSON null for child and boardingNotes reads the same as leaving the keys out, so both
        // rows map to the same bare value.
        val nulls = JSONObject(row).put("child", JSONObject.NULL).put("boardingNotes", JSONObject.NULL)
        val bare = ScholarAttendance("a1", "t1", "c1", null, AttendanceStatus.ONBOARD, null, null, null)
        assertEquals(listOf(bare, bare), listOf(JSONObject(row), nulls).map(ScholarAttendance::fromJson))
        val full = ScholarAttendance.fromJson(
            JSONObject(row).put("child", JSONObject("""{"id":"c1","fullName":"Ann"}""")).put("boardingNotes", "Front seat"))
        assertEquals("Ann" to "Front seat", full.child?.fullName to full.boardingNotes)
    }

    @Test
    fun statusesParseExactlyElseDefault() {
        // Only exact upper-case names match, and the four names map in declaration order; lower
        // case, an unknown name and null all give ABSENT.
        assertEquals(
            AttendanceStatus.values().toList() + listOf(AttendanceStatus.ABSENT, AttendanceStatus.ABSENT, AttendanceStatus.ABSENT),
            listOf("ABSENT", "ONBOARD", "DROPPED_OFF", "NOT_AT_PICKUP", "onboard", "WAITING", null).map(AttendanceStatus::parse),
        )
        // Trip statuses follow the same rule, with PENDING as the fallback.
        assertEquals(
            ScholarTripStatus.values().toList() + listOf(ScholarTripStatus.PENDING, ScholarTripStatus.PENDING, ScholarTripStatus.PENDING),
            listOf("PENDING", "ACTIVE", "COMPLETED", "active", "ENDED", null).map(ScholarTripStatus::parse),
        )
    }
}

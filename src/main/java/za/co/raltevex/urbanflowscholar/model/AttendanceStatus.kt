/*
 * Four attendance states, with text mapped onto them.
 */
package za.co.raltevex.urbanflowscholar.model

enum class AttendanceStatus {
    ABSENT, ONBOARD, DROPPED_OFF, NOT_AT_PICKUP;

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown text yields ABSENT.
         */
        fun parse(raw: String?): AttendanceStatus = when (raw) {
            "ONBOARD" -> ONBOARD
            "DROPPED_OFF" -> DROPPED_OFF
            "NOT_AT_PICKUP" -> NOT_AT_PICKUP
            else -> ABSENT
        }
    }
}

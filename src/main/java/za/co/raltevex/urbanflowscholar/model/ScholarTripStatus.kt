package za.co.raltevex.urbanflowscholar.model

/** Trip status; missing or unrecognised values parse as PENDING. */
enum class ScholarTripStatus {
    PENDING, ACTIVE, COMPLETED;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "active" parses as PENDING.
         */
        fun parse(raw: String?): ScholarTripStatus = when (raw) {
            "ACTIVE" -> ACTIVE
            "COMPLETED" -> COMPLETED
            else -> PENDING
        }
    }
}

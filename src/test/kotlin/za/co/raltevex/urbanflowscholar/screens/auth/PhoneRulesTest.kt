package za.co.raltevex.urbanflowscholar.screens.auth

import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneRulesTest {
    @Test
    fun normalisesToE164AndChecksNineDigits() {
        val cases = listOf(
            "082 123 4567" to "+27821234567",
            "27821234567" to "+27821234567",
            "+27821234567" to "+27821234567",
            "+270821234567" to "+27821234567", // typed after the field's "+27" prefix
            "271234567" to "+27271234567", // nine local digits starting with 27 are kept
            "+44 20 7946 0958" to "+27442079460958", // a foreign number gets too long
            "082 123 456" to "+2782123456",
            "" to "+27",
        )
        for ((raw, e164) in cases) assertEquals(raw, e164, normalizeSaPhone(raw))
        assertEquals(listOf(true, true, true, true, true, false, false, false), cases.map { isValidSaPhone(it.second) })
    }
}

@file:JvmName("ScholarTripKt")

package za.co.raltevex.urbanflowscholar.model

import org.json.JSONException
import org.json.JSONObject

/**
 * Absent or explicit null gives null; getString runs only when a value exists.
 */
@Throws(JSONException::class)
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

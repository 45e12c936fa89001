@file:JvmName("ScholarHomeKt")

package za.co.raltevex.urbanflowscholar.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent keys and explicit JSON nulls both give null.
 */
internal fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

internal fun JSONObject.dbl(key: String): Double? =
    if (has(key) && !isNull(key)) getDouble(key) else null

/**
 * A non-object element makes getJSONObject throw, failing the whole parse.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

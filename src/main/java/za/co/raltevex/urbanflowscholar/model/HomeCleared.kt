/*
 * Pass/fail result with title, detail and reasons, empty by default.
 */
package za.co.raltevex.urbanflowscholar.model

data class HomeCleared(val ok: Boolean, val title: String, val detail: String, val reasons: List<String> = emptyList())

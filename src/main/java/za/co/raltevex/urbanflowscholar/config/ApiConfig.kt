package za.co.raltevex.urbanflowscholar.config

/**
 * Both values must name the same host, so change them together.
 */
object ApiConfig {
  /** Base `https://host/api/v1` for relative API paths. */
  const val BASE_URL: String = "https://app.transit-scholar.example/api/v1"

  /** Realtime origin (same host, no `/api/v1`). */
  const val REALTIME_URL: String = "https://app.transit-scholar.example"
}

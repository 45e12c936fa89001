package za.co.raltevex.urbanflowscholar.config

/**
 * Both values must name the same host, so change them together. The host is read once from the
 * system property `urbanflow.api.host` (for example a server on this machine) and defaults to the
 * production host.
 */
object ApiConfig {
  private val HOST: String = System.getProperty("urbanflow.api.host", "https://app.transit-scholar.example")

  /** Base `https://host/api/v1` for relative API paths. */
  val BASE_URL: String = "$HOST/api/v1"

  /** Realtime origin (same host, no `/api/v1`). */
  val REALTIME_URL: String = HOST
}

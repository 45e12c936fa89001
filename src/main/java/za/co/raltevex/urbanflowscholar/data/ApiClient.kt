/*
 * Sends JSON requests to the configured base URL over OkHttp and turns each reply into a
 * JSONObject or JSONArray, or throws ApiException. The get, post, patch and delete entry points
 * all go through execute, which runs on the IO dispatcher and adds the stored access token when
 * withAuth is set. On a 401 it calls tryRefresh once to store fresh tokens in TokenStorage, then
 * rebuilds and resends the request. If a 401 remains after that, it clears both stored tokens and
 * fires onSessionExpired before decode throws.
 */
package za.co.raltevex.urbanflowscholar.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.config.ApiConfig

private val JSON_MEDIA_TYPE = "application/json".toMediaType()

/**
 * Minimal JSON HTTP client for the REST API.
 *
 *  - Bearer access token from Keystore-backed storage
 *  - on 401, one-shot refresh-token retry, then clear + signal expiry
 */
class ApiClient(private val tokenStorage: TokenStorage) {

    private val client = OkHttpClient()

    /** Invoked (on the IO thread) when the session can no longer be refreshed. */
    @Volatile
    var onSessionExpired: (() -> Unit)? = null

    // Headers are built anew for each request, so a resend after a refresh carries the new access
    // token. If no access token is stored, the authorization header is simply left out.
    private fun headers(withAuth: Boolean): MutableMap<String, String> =
        mutableMapOf<String, String>().apply {
            put("content-type", "application/json")
            if (withAuth) tokenStorage.getAccessToken()?.let { put("authorization", "Bearer $it") }
        }

    private fun decode(body: String?, statusCode: Int): Any {
        // A null or empty body becomes "{}", so an empty 2xx reply (for example a 204) decodes to
        // an empty JSONObject rather than failing.
        val text = (body ?: "").ifEmpty { "{}" }.trim()
        val payload: Any = try {
            if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
        } catch (e: JSONException) {
            // The message on a parse failure depends on the status: an HTML 502 page gives "not
            // available right now (502)", while a garbled 200 reply gives "Unexpected reply".
            val message = if (statusCode in 200..299) {
                "Unexpected reply from the server. Try again."
            } else {
                "The server is not available right now ($statusCode). Try again in a minute."
            }
            throw ApiException(statusCode, message)
        }
        if (statusCode !in 200..299) {
            // Uses the server's "error" string when the reply is an object with a non-null "error"
            // field. Otherwise, including every array reply, it falls back to a message such as
            // "Request failed (404)".
            val error = (payload as? JSONObject)?.takeIf { it.has("error") && !it.isNull("error") }
                ?.getString("error") ?: "Request failed ($statusCode)"
            throw ApiException(statusCode, error)
        }
        return payload
    }

    // Returns false without any network call when no refresh token is stored. The refresh request
    // is sent without an authorization header.
    internal suspend fun tryRefresh(): Boolean = withContext(Dispatchers.IO) {
        val refresh = tokenStorage.getRefreshToken() ?: return@withContext false
        try {
            val payload = JSONObject().put("refreshToken", refresh).toString()
                .toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url("${ApiConfig.BASE_URL}/auth/refresh")
                .post(payload)
                .addHeader("content-type", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val data = JSONObject(response.body?.string()?.ifEmpty { "{}" } ?: "{}")
                val access = data.optString("accessToken", "")
                if (access.isEmpty()) return@withContext false
                tokenStorage.saveAccessToken(access)
                val newRefresh = data.optString("refreshToken", "")
                // The stored refresh token is replaced only when the reply carries a non-empty
                // one; otherwise the old one is kept.
                if (newRefresh.isNotEmpty()) tokenStorage.saveRefreshToken(newRefresh)
                true
            }
        } catch (e: IOException) {
            false
        }
    }

    private suspend fun execute(
        method: String,
        path: String,
        body: JSONObject?,
        withAuth: Boolean
    ): Any = withContext(Dispatchers.IO) {
        val url = "${ApiConfig.BASE_URL}$path"
        val bodyRequestBody = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE)

        // A local builder, so the retry after a refresh gets a new Request with current headers
        // while reusing the same body.
        fun buildRequest(): Request {
            val builder = Request.Builder().url(url)
            for ((key, value) in headers(withAuth)) builder.addHeader(key, value)
            when (method) {
                "GET" -> builder.get()
                "POST" -> builder.post(bodyRequestBody ?: "".toRequestBody(JSON_MEDIA_TYPE))
                "PATCH" -> builder.patch(bodyRequestBody ?: "".toRequestBody(JSON_MEDIA_TYPE))
                "DELETE" -> if (bodyRequestBody != null) builder.delete(bodyRequestBody) else builder.delete()
            }
            return builder.build()
        }

        var response = client.newCall(buildRequest()).execute()
        var responseBody = response.body?.string()
        var code = response.code

        // Only one refresh and one resend are attempted, so a server that keeps answering 401
        // cannot cause a loop.
        if (code == 401 && withAuth) {
            val refreshed = tryRefresh()
            if (refreshed) {
                response = client.newCall(buildRequest()).execute()
                responseBody = response.body?.string()
                code = response.code
            }
        }

        // A 401 reaches this point when no refresh happened, the refresh failed, or the resent
        // request was also rejected.
        if (code == 401 && withAuth) {
            tokenStorage.clear()
            onSessionExpired?.invoke()
        }

        // Even after the session-expired callback, decode still throws ApiException with status
        // 401 to the caller.
        decode(responseBody, code)
    }

    suspend fun get(path: String, withAuth: Boolean = true): Any =
        execute("GET", path, null, withAuth)

    suspend fun post(path: String, body: JSONObject? = null, withAuth: Boolean = true): Any =
        execute("POST", path, body, withAuth)

    suspend fun patch(path: String, body: JSONObject? = null, withAuth: Boolean = true): Any =
        execute("PATCH", path, body, withAuth)

    suspend fun delete(path: String, body: JSONObject? = null, withAuth: Boolean = true): Any =
        execute("DELETE", path, body, withAuth)
}

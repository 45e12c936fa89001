package za.co.raltevex.urbanflowscholar.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.data.TokenStorage

class AuthService(private val apiClient: ApiClient, private val tokenStorage: TokenStorage) {

    /** Register a new driver account with the KYC identity consent granted. */
    suspend fun registerDriver(phone: String) {
        val consents = JSONArray().apply {
            put(JSONObject().apply {
                put("purpose", "KYC_IDENTITY")
                put("granted", true)
            })
        }
        val registerBody = JSONObject().apply {
            put("phone", phone)
            put("role", "DRIVER")
            put("consents", consents)
        }
        apiClient.post("/auth/register", registerBody, false)
    }

    /** Request an OTP login for an existing account. */
    suspend fun requestLogin(phone: String) {
        val body = JSONObject().apply { put("phone", phone) }
        apiClient.post("/auth/login", body, false)
    }

    /** Verify OTP code after registration and store the access token. */
    suspend fun verifyOtp(phone: String, code: String) {
        verifyAndStore("/auth/otp/verify", phone, code)
    }

    /** Verify OTP after a requestLogin() call and store the access token. */
    suspend fun verifyLoginOtp(phone: String, code: String) {
        verifyAndStore("/auth/login/verify", phone, code)
    }

    /** Shared verify-and-store logic used by both registration and login flows. */
    private suspend fun verifyAndStore(path: String, phone: String, code: String) {
        // The request and both token writes run on the IO dispatcher, so callers may invoke this
        // from the main thread.
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("phone", phone)
                put("code", code)
            }
            val response = apiClient.post(path, body, false) as JSONObject
            val accessToken = response.optString("accessToken", "")
            // A verify response without an access token fails with ApiException before anything is
            // saved, so stored tokens stay as they were.
            if (accessToken.isEmpty()) {
                throw ApiException(500, "No access token in verify response")
            }
            tokenStorage.saveAccessToken(accessToken)
            // The refresh token is optional. When it is missing, this call leaves any stored
            // refresh token untouched while the access token has already been replaced.
            val refreshToken = response.optString("refreshToken", "")
            if (refreshToken.isNotEmpty()) {
                tokenStorage.saveRefreshToken(refreshToken)
            }
        }
    }

    /**
     * This only clears local storage. Push de-registration is done separately.
     */
    fun logout() {
        tokenStorage.clear()
    }

    /**
     * This only checks for a stored token. It does not check whether the server still accepts it.
     */
    val isLoggedIn: Boolean
        get() = tokenStorage.hasToken()
}

/*
 * Keeps the access and refresh tokens in encrypted SharedPreferences under an AES-256-GCM master
 * key. ApiClient uses it to read, save and clear these tokens.
 */
package za.co.raltevex.urbanflowscholar.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Secure token storage for the Scholar app, stored via AndroidX Security
 * (Keystore-backed encrypted SharedPreferences).
 */
class TokenStorage(context: Context) {

    private val prefs: SharedPreferences

    /**
     * Key names are encrypted with AES256_SIV and values with AES256_GCM. The fixed file name lets
     * stored tokens survive app restarts.
     */
    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            "urbanflow_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveAccessToken(token: String) {
        // apply() writes to disk asynchronously, but getAccessToken sees the new value at once.
        prefs.edit().putString(ACCESS_TOKEN_KEY, token).apply()
    }

    fun getAccessToken(): String? = prefs.getString(ACCESS_TOKEN_KEY, null)

    fun saveRefreshToken(token: String) {
        prefs.edit().putString(REFRESH_TOKEN_KEY, token).apply()
    }

    fun getRefreshToken(): String? = prefs.getString(REFRESH_TOKEN_KEY, null)

    /**
     * Removes only the two token keys, in a single edit.
     */
    fun clear() {
        prefs.edit()
            .remove(ACCESS_TOKEN_KEY)
            .remove(REFRESH_TOKEN_KEY)
            .apply()
    }

    /**
     * Checks only the access token, so a stored refresh token on its own still returns false.
     */
    fun hasToken(): Boolean = getAccessToken() != null

    companion object {
        private const val ACCESS_TOKEN_KEY = "urbanflow_access_token"
        private const val REFRESH_TOKEN_KEY = "urbanflow_refresh_token"
    }
}

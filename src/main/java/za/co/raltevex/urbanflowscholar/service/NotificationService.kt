package za.co.raltevex.urbanflowscholar.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.data.ApiClient

private const val TAG = "NotificationService"

/**
 * Registers and de-registers the device's FCM token with the backend.
 */
class NotificationService(private val apiClient: ApiClient) {

    private val fcm = FirebaseMessaging.getInstance()

    /** Fetch the current token and register it with our backend. */
    suspend fun registerCurrentToken() {
        // If the token cannot be fetched, nothing is sent to the backend.
        val token = try {
            fcm.token.await()
        } catch (e: Exception) {
            Log.w(TAG, "Could not get FCM token", e)
            return
        }
        registerToken(token)
    }

    /** Register an FCM token with our backend. */
    suspend fun registerToken(fcmToken: String) {
        // Registration errors are logged and swallowed, so callers never learn that the backend
        // lacks the token.
        try {
            val body = JSONObject().apply {
                put("fcmToken", fcmToken)
                put("platform", "android-scholar")
            }
            apiClient.post("/push-devices/register", body)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register push token", e)
        }
    }

    /**
     * De-register the current token on logout. Failing to fetch the token
     * is ignored silently.
     */
    suspend fun unregisterOnLogout() {
        // A token fetch failure returns quietly, without a log, and logout continues.
        val token = try {
            fcm.token.await()
        } catch (e: Exception) {
            return
        }
        try {
            val body = JSONObject().apply { put("fcmToken", token) }
            // The token to remove travels in the DELETE request body.
            apiClient.delete("/push-devices/register", body)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unregister push token", e)
        }
    }
}

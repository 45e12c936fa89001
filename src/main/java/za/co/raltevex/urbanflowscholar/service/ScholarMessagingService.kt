/*
 * Handles Firebase Cloud Messaging callbacks. New push tokens are uploaded on an IO coroutine
 * scope, but only once an auth token is stored. Incoming messages are filtered by their data type
 * and turned into local notifications through the companion's show. show creates the channel,
 * builds a notification that opens MainActivity, and posts it.
 */
package za.co.raltevex.urbanflowscholar.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.MainActivity
import za.co.raltevex.urbanflowscholar.R
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.data.TokenStorage

/**
 * Receives Firebase Cloud Messaging pushes for UrbanFlow Scholar:
 *
 *  - **New tokens** are uploaded to the backend via [NotificationService.registerToken]
 *    when the user is signed in.
 *  - **Incoming messages** with a `scholar_*` type are surfaced as local notifications.
 */
class ScholarMessagingService : FirebaseMessagingService() {

    /**
     * Holds the token-upload coroutines, and onDestroy cancels any still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Runs off the main thread because it reads storage and makes a network call.
        scope.launch {
            val storage = TokenStorage(applicationContext)
            //Skip registration until there is an auth token.
            if (!storage.hasToken()) return@launch
            val api = ApiClient(storage)
            NotificationService(api).registerToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A missing type becomes an empty string, so the message is ignored.
        val type = message.data["type"].orEmpty()
        if (!type.startsWith("scholar_")) return
        //Prefer the notification payload; fall back to data-only fields.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "UrbanFlow Scholar"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        show(this, title, body)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by ensureChannel and show, so posted notifications land in the channel that was
         * created.
         */
        const val CHANNEL = "scholar_alerts"

        /** Create the channel once (idempotent) on Android 8+. Safe to call repeatedly. */
        fun ensureChannel(c: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            val ch = NotificationChannel(
                CHANNEL,
                "Scholar alerts",
                NotificationManager.IMPORTANCE_HIGH
            )
            nm.createNotificationChannel(ch)
        }

        /**
         * Build and post a notification. Tapping it brings [MainActivity] back to the
         * foreground. A missing POST_NOTIFICATIONS permission is ignored instead of
         * crashing the receiver.
         */
        @SuppressLint("MissingPermission")
        fun show(c: Context, title: String, body: String) {
            ensureChannel(c)
            val intent = Intent(c, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
            // PendingIntent for the same intent.
            val pi = PendingIntent.getActivity(
                c, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_scholar)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            try {
                // Deriving the id from the current milliseconds gives each notification its own
                // id, so new alerts stack instead of replacing earlier ones. Two notifications
                // posted in the same millisecond would share an id.
                NotificationManagerCompat.from(c)
                    .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
            } catch (_: SecurityException) {
                //POST_NOTIFICATIONS not granted -- drop silently.
            }
        }
    }
}

/*
 * Shows each incoming Firebase push as a high-priority notification that opens MainActivity on
 * tap, and hands each refreshed token to PushRegistration.sendToBackend. The notification channel
 * is ensured before every post, and ensureChannel can also be called from elsewhere through the
 * companion.
 */
package ru.zallevik.moverbot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

const val PUSH_CHANNEL_ID = "moverbot_sales"

/**
 * «Пуши продаж». Сервис при обновлении токена шлёт его на бэкенд
 * и показывает уведомление из пришедшего пуша Firebase.
 */
class MoverMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushRegistration.sendToBackend(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Without a notification payload, the title falls back to "Moverbot" and the body to an
        // empty string.
        val title = message.notification?.title ?: "Moverbot"
        val body = message.notification?.body ?: ""
        // Creating a channel whose id already exists does not add a second one, so running this on
        // every message is fine.
        ensureChannel(this)

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent for MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title).setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(open).build()
        // The id is the time in milliseconds modulo 100000 (for example 123456789 → 56789), so ids
        // repeat every 100 seconds, and a post with a repeated id replaces the older one.
        getSystemService(NotificationManager::class.java)
            .notify((System.currentTimeMillis() % 100000).toInt(), notif)
    }

    companion object {
        fun ensureChannel(context: Context) {
            val ch = NotificationChannel(
                PUSH_CHANNEL_ID, "Продажи", NotificationManager.IMPORTANCE_HIGH,
            )
            ch.description = "Уведомления о закрытых сделках"
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }
}

package ru.zallevik.moverbot

import android.content.Context

import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL

import ru.zallevik.moverbot.net.ApiClient

/**
 * Регистрация пуш-токена Firebase для «пушей продаж».
 *
 * Токен привязывается к сессии (cookie) на бэкенде, поэтому регистрация
 * идёт только когда юзер залогинен. Также вызывается из
 * MoverMessagingService.onNewToken — когда Firebase выдал обновлённый токен.
 *
 * Фоновый https-запрос через сохранённый в ApiClient cookie.
 */
object PushRegistration {

    /** Берёт токен из Firebase и шлёт на бэкенд (для уже залогиненного юзера). */
    fun register(context: Context) {
        // The application context is kept because the callback can run after the caller's context
        // is gone.
        val app = context.applicationContext
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let { sendToBackend(app, it) }
        }
    }

    /** Шлёт токен на бэкенд сессии. Вызывается и из onNewToken при его обновлении. */
    fun sendToBackend(context: Context, token: String) {
        // A new thread is used because the register() completion listener runs on the main thread,
        // where network calls are not allowed.
        Thread {
            try {
                val cookie = ApiClient.get(context).cookieHeader()
                // The token is tied to the cookie session, so without a cookie nothing is sent.
                if (cookie.isBlank()) return@Thread   // не залогинен
                val conn = URL(System.getProperty("moverbot.push", "https://api.example/api/push/register"))
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // A redirect is taken as the response instead of being followed.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Cookie", cookie)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // Connect and read are limited to 8 s each, so a stalled server ends the thread.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.outputStream.use {
                    it.write("""{"token":"$token","platform":"android"}""".toByteArray())
                }
                // Reading the response code completes the request and waits for the reply. Its
                // value is not checked.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
                // Не удалось зарегистрировать — тихо игнорируем.
            }
        }.start()
    }
}

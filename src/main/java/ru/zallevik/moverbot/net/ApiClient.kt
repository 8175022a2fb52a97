/*
 * Wraps an HTTP client for one backend whose session lives in cookies. login posts a form and, on
 * a redirect, stores the credentials; the JSON calls then reuse the same cookie jar. Because
 * redirects are not followed, a 3xx, a 401/403 or an HTML body on a JSON call becomes
 * SessionExpiredException. After that, reloginSilently can rebuild the session from the stored
 * credentials. GETs go through getRaw's retry loop over getOnce, while POSTs are sent once.
 */
package ru.zallevik.moverbot.net

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.zallevik.moverbot.auth.SessionStore

/**
 *  - login: POST /login form-encoded. 302/303 = успех, 429 = лимит.
 *  - GET-запросы повторяются с паузами при сетевых ошибках.
 *  - HTML-редирект на JSON-эндпоинте = сессия умерла.
 */
class ApiClient private constructor(
    private val store: SessionStore,
    private val cookieJar: PersistentCookieJar,
) {
    /**
     * The moverbot.base system property can override this; paths are appended verbatim, so they
     * must start with a slash.
     */
    private val base = System.getProperty("moverbot.base", "https://mt.example")
    /**
     * Redirects stay off so login can read the 302/303 itself and JSON calls see a 3xx instead of
     * landing on an HTML page.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(25L, TimeUnit.SECONDS)
        .writeTimeout(15L, TimeUnit.SECONDS)
        .callTimeout(35L, TimeUnit.SECONDS)
        .build()

    /**
     * Any other status, including 200, counts as bad credentials; only IOException maps to
     * Network.
     */
    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("email", email).add("password", password).build()
        val req = Request.Builder().url("$base/login").post(form).build()
        try {
            client.newCall(req).execute().use { resp ->
                when {
                    resp.code == 302 || resp.code == 303 -> {
                        // Saved only on success; reloginSilently reads these back.
                        store.saveCredentials(email, password)
                        LoginResult.Success
                    }
                    resp.code == 429 -> LoginResult.RateLimited
                    else -> LoginResult.BadCredentials
                }
            }
        } catch (e: IOException) {
            LoginResult.Network(e.message ?: "нет сети")
        }
    }

    /** Тихое перелогинивание по сохранённым credentials. true = восстановили сессию. */
    suspend fun reloginSilently(): Boolean {
        val e = store.email(); val p = store.password()
        // Without both stored values no request is made.
        if (e.isNullOrBlank() || p.isNullOrBlank()) return false
        return login(e, p) is LoginResult.Success
    }

    fun logout() {
        cookieJar.clear()
        store.clear()
    }

    /**
     * Also true when only credentials remain, since a silent relogin can recreate the session.
     */
    fun hasSession(): Boolean = store.hasSession() || store.hasCredentials()

    fun cookieHeader(): String {
        // An unparseable base yields an empty header.
        val url = base.toHttpUrlOrNull() ?: return ""
        return cookieJar.headerFor(url)
    }

    /** До трёх попыток с паузами; протухшая сессия пробрасывается сразу. */
    private suspend fun getRaw(path: String): String = withContext(Dispatchers.IO) {
        var last: IOException? = null
        // Attempts run immediately, then after 400 ms, then after 1200 ms more, about 1.6 s of
        // waiting in total.
        val backoffMs = longArrayOf(0L, 400L, 1200L)
        for (wait in backoffMs) {
            if (wait > 0L) delay(wait)
            try {
                return@withContext getOnce(path)
            } catch (e: SessionExpiredException) {
                // Rethrown at once, so an expired session is never retried.
                throw e
            } catch (e: IOException) {
                last = e
            }
        }
        // After a full loop last is always set, because every attempt threw an IOException.
        throw last ?: IOException("нет сети")
    }

    private fun getOnce(path: String): String {
        val req = Request.Builder().url("$base$path").get().header("Accept", "application/json").build()
        client.newCall(req).execute().use { resp ->
            if (resp.code in 300..399) throw SessionExpiredException()      // редирект на логин
            if (resp.code == 401 || resp.code == 403) throw SessionExpiredException()
            // A 400 is accepted like a 200, so a JSON error body reaches the caller's parser.
            if (resp.code != 200 && resp.code != 400) throw IOException("HTTP ${resp.code}")
            val body = resp.body?.string().orEmpty()
            // A body starting with '<', after leading whitespace, is taken as an HTML page.
            if (body.trimStart().startsWith("<")) throw SessionExpiredException()
            return body
        }
    }

    /**
     * An empty or non-JSON body makes the constructor throw JSONException.
     */
    suspend fun getJson(path: String): JSONObject = JSONObject(getRaw(path))
    suspend fun getJsonArray(path: String): JSONArray = JSONArray(getRaw(path))

    /**
     * A null body is sent as an empty object; there is no retry here.
     */
    suspend fun postJson(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val reqBody = (body?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url("$base$path").post(reqBody).header("Accept", "application/json").build()
        client.newCall(req).execute().use { resp ->
            if (resp.code in 300..399) throw SessionExpiredException()
            if (resp.code == 401 || resp.code == 403) throw SessionExpiredException()
            if (resp.code != 200 && resp.code != 400) throw IOException("HTTP ${resp.code}")
            val text = resp.body?.string().orEmpty()
            if (text.trimStart().startsWith("<")) throw SessionExpiredException()
            JSONObject(text)
        }
    }

    companion object {
        @Volatile private var INSTANCE: ApiClient? = null
        /**
         * The volatile read skips locking once the instance is set, and the recheck inside
         * synchronized stops two threads from building separate clients.
         */
        fun get(context: Context): ApiClient = INSTANCE ?: synchronized(this) {
            INSTANCE ?: run {
                val store = SessionStore.get(context)
                val jar = PersistentCookieJar(store)
                ApiClient(store, jar).also { INSTANCE = it }
            }
        }
    }
}

/*
 * Keeps login credentials and a session cookie string in encrypted shared preferences, with one
 * store per process. get() builds the store lazily from the application context, and callers then
 * read or write individual fields.
 */
package ru.zallevik.moverbot.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore private constructor(private val prefs: SharedPreferences) {

    // ─── Авто-вход: логин/пароль в зашифрованных prefs ─────────────────────────
    fun saveCredentials(email: String, password: String) =
        prefs.edit().putString(K_EMAIL, email).putString(K_PW, password).apply()
    fun email(): String? = prefs.getString(K_EMAIL, null)
    fun password(): String? = prefs.getString(K_PW, null)
    /**
     * Both values must be non-blank, so a stored whitespace-only email or password counts as
     * missing.
     */
    fun hasCredentials(): Boolean = !email().isNullOrBlank() && !password().isNullOrBlank()

    // ─── Сессия: cookie-строка ─────────────────────────────────────────────────
    fun cookies(): String = prefs.getString(K_COOKIES, "") ?: ""
    fun saveCookies(blob: String) = prefs.edit().putString(K_COOKIES, blob).apply()
    /**
     * A missing cookie key reads as an empty string, so this is false until saveCookies stores
     * non-blank text.
     */
    fun hasSession(): Boolean = cookies().isNotBlank()

    /**
     * Removes every key in the file, so both the cookies and the saved credentials are lost.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val FILE = "mover_session"
        private const val K_EMAIL = "email"
        private const val K_PW = "password"
        private const val K_COOKIES = "cookies"

        @Volatile private var instance: SessionStore? = null

        /** Безопасно: EncryptedSharedPreferences (AndroidX Security). Один раз на процесс. */
        fun get(context: Context): SessionStore = instance ?: synchronized(this) {
            // The second null check inside the lock stops two racing threads from each building a
            // store.
            instance ?: build(context.applicationContext).also { instance = it }
        }

        private fun build(ctx: Context): SessionStore {
            val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val prefs = EncryptedSharedPreferences.create(
                ctx, FILE, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            return SessionStore(prefs)
        }
    }
}

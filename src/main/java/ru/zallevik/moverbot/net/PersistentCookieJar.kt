/*
 * Keeps OkHttp cookies as text in SessionStore and rebuilds them from that text on every access,
 * with no copy held in memory. Every read and write goes through load. The @Synchronized methods
 * keep one save's read, merge and write from interleaving with another call.
 */
package ru.zallevik.moverbot.net

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import ru.zallevik.moverbot.auth.SessionStore

/**
 * Cookie сессии живут в SessionStore (строка на cookie: "url<TAB>Set-Cookie"),
 * поэтому переживают перезапуск приложения.
 */
class PersistentCookieJar(private val store: SessionStore) : CookieJar {

    /**
     * An empty store or a line without a tab yields no cookie. A header that Cookie.parse rejects
     * with null also drops its line.
     */
    private fun load(): List<Cookie> = store.cookies().lines().mapNotNull { line ->
        val (url, header) = line.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        Cookie.parse(url.toHttpUrl(), header)
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the one with the same name, domain and path; expired ones are dropped.
        val now = System.currentTimeMillis()
        // Example: a stored sid for example.org with path / is filtered out when the response sets
        // sid for the same domain and path, and the new sid takes its place.
        val kept = load().filter { old -> cookies.none { it.name == old.name && it.domain == old.domain && it.path == old.path } }
        val all = (kept + cookies).filter { it.expiresAt > now }
        // Each line holds the cookie's own toString form, which Cookie.parse in load reads back.
        // The url part is rebuilt from the cookie's domain.
        store.saveCookies(all.joinToString("\n") { "${url.scheme}://${it.domain}/\t$it" })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expiry is checked again here, because a cookie can expire between saves.
        return load().filter { it.expiresAt > now && it.matches(url) }
    }

    /** Значение заголовка Cookie для url; пусто, если сессии нет. */
    fun headerFor(url: HttpUrl): String = loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }

    @Synchronized
    fun clear() = store.saveCookies("")
}

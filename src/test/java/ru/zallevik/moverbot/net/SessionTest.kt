/*
 * Checks sign-in against the local Backend. A successful login stores the email and a session
 * cookie, and any new PersistentCookieJar over the same SessionStore yields that cookie. Logout
 * clears it, failed logins map to their LoginResult cases, and a dropped session comes back
 * without a new explicit login. Each test starts from Host.startFresh() and stops the backend
 * afterwards.
 */
package ru.zallevik.moverbot.net

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallevik.moverbot.Host
import ru.zallevik.moverbot.auth.SessionStore
import ru.zallevik.moverbot.data.Repository
import ru.zallevik.moverbot.stubs.Backend

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var backend: Backend
    /**
     * A getter, so each access calls ApiClient.get with Host.context afresh instead of keeping one
     * instance in a field.
     */
    private val api get() = ApiClient.get(Host.context)
    private val store get() = SessionStore.get(Host.context)

    @Before fun setUp() { backend = Host.startFresh() }
    @After fun tearDown() = backend.stop()

    @Test fun signInKeepsCredentialsAndCookiesAcrossANewJar() = runBlocking {
        assertEquals(LoginResult.Success, api.login("demo@mover.local", "mover-demo"))
        assertEquals("demo@mover.local", store.email())
        // A new jar over the same store, as after a restart, still sends the session.
        assertTrue(PersistentCookieJar(store).headerFor(backend.url.toHttpUrl()).startsWith("sid="))
        // The rebuilt jar gives exactly the header the live client sends, not just some sid
        // cookie.
        assertEquals(api.cookieHeader(), PersistentCookieJar(store).headerFor(backend.url.toHttpUrl()))
        api.logout()
        assertFalse(api.hasSession())
        assertEquals("", api.cookieHeader())
    }

    @Test fun failedSignInsGiveTheirResults() = runBlocking {
        assertEquals(LoginResult.BadCredentials, api.login("demo@mover.local", "wrong"))
        assertFalse(store.hasCredentials())
        // One refused attempt above plus these four make five, which is the backend's failure
        // limit.
        repeat(4) { api.login("demo@mover.local", "wrong") }
        // The sixth attempt is answered with 429 before the password is checked, so even the right
        // password gives RateLimited.
        assertEquals(LoginResult.RateLimited, api.login("demo@mover.local", "mover-demo"))
        backend.stop()
        // With the server stopped the request cannot connect, which must come back as a Network
        // result rather than an exception.
        assertTrue(api.login("demo@mover.local", "mover-demo") is LoginResult.Network)
    }

    @Test fun droppedSessionIsRenewedOnceFromStoredCredentials() = runBlocking {
        api.login("demo@mover.local", "mover-demo")
        val old = api.cookieHeader()
        backend.dropSessions()
        // The stale sid now gets a 302 to /login, so the total only arrives after the client signs
        // in again, and the new cookie below shows it did.
        assertEquals(41130.0, Repository(Host.context).portfolio().total, 0.001)
        assertTrue(api.cookieHeader() != old)
    }
}

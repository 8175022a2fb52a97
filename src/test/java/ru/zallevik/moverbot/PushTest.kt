/*
 * Feeds messages and tokens straight to MoverMessagingService and checks what it posts and what it
 * sends. push builds a RemoteMessage from string pairs, runs it through onMessageReceived and
 * returns the single notification the manager then holds. The token test checks that onNewToken
 * reaches the Backend only once a session exists.
 */
package ru.zallevik.moverbot

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var backend: Backend
    /**
     * This is a getter, so every use builds and creates a new service instance.
     */
    private val service get() = Robolectric.buildService(MoverMessagingService::class.java).create().get()

    @Before fun setUp() { backend = Host.startFresh() }
    @After fun tearDown() = backend.stop()

    private fun push(vararg pairs: Pair<String, String>): Notification {
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }))
        val manager = Host.context.getSystemService(NotificationManager::class.java)
        // single() fails if the message posted no notification or more than one.
        return shadowOf(manager).allNotifications.single()
    }

    @Test fun salesPushShowsItsTitleAndBodyAndOpensTheApp() {
        val n = push("gcm.n.e" to "1", "gcm.notification.title" to "Продажа SBER", "gcm.notification.body" to "+2 150 ₽")
        assertEquals(PUSH_CHANNEL_ID, n.channelId)
        assertEquals("Продажа SBER", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("+2 150 ₽", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun dataOnlyPushGetsTheDefaultTitle() {
        // Without notification keys, the title falls back to "Moverbot" and the text is empty.
        val n = push("ticker" to "SBER")
        assertEquals("Moverbot", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun newTokenIsSentOnlyWithASession() {
        service.onNewToken("token-before")
        // Gives a send of the first token, if one happens, time to arrive before any session
        // exists.
        Thread.sleep(500)
        runBlocking { ApiClient.get(Host.context).login("demo@mover.local", "mover-demo") }
        service.onNewToken("token-after")
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for a token to arrive, then a little longer so that a late second
        // send would still be counted before single() checks.
        while (backend.pushTokens.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(300)
        val sent = backend.pushTokens.single()
        // The sent body carries the new token, the platform and the signed-in email.
        assertEquals("token-after", sent.getString("token"))
        assertEquals("android", sent.getString("platform"))
        assertEquals("demo@mover.local", sent.getString("email"))
    }
}

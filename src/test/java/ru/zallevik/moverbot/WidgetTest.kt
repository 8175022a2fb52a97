/*
 * Exercises the home-screen widget through its receivers. It binds a widget id as a launcher does,
 * sends the update broadcast and reads the text views held by the shadow AppWidgetManager. It also
 * checks the alarms and the unique work that enabling, disabling and ticks set up. setUp
 * initializes WorkManager's test instance with a SynchronousExecutor, which runs enqueued work on
 * the calling thread.
 */
package ru.zallevik.moverbot

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var backend: Backend
    private val context get() = Host.context
    private val receiver get() = ComponentName(context, MoverWidgetReceiver::class.java)
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * Reads the unique work that enabling the widget enqueues. get blocks until the list is ready.
     */
    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("moverbot-widget-refresh").get()

    @Before fun setUp() {
        backend = Host.startFresh()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun tearDown() {
        // Cancels leftover work and drains the main looper, so nothing started by this test runs
        // into the next one.
        WorkManager.getInstance(context).cancelAllWork()
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
    }

    /** Places the widget as a launcher would, sends its update and waits for a text. */
    private fun widgetShows(text: String) {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Id 7 is bound with Glance's loading layout as its initial layout before the first update
        // arrives.
        widgets.addBoundWidget(7, AppWidgetProviderInfo().apply {
            provider = receiver
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        })
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Glance renders asynchronously, so the looper is advanced in 100 ms steps and the
            // view tree is checked again, for up to 10 seconds of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (text in texts(widgets.getViewFor(7))) return
        }
        throw AssertionError("widget shows ${texts(widgets.getViewFor(7))}, not $text")
    }

    /**
     * Collects the text of every TextView, depth first. A missing view gives an empty list.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun showsTheTotalWhenSignedIn() {
        runBlocking { ApiClient.get(context).login("demo@mover.local", "mover-demo") }
        // The expected string is the demo account's total as formatRub prints it.
        widgetShows("+41 130 ₽")
    }

    @Test fun showsTheSignedOutState() = widgetShows("Войдите в приложение")

    @Test fun showsTheErrorStateWithoutTheBackend() {
        runBlocking { ApiClient.get(context).login("demo@mover.local", "mover-demo") }
        // The session stays stored, so the widget passes its session check, and the failed fetch
        // then shows the error state.
        backend.stop()
        widgetShows("Нет связи")
    }

    @Test fun enablingSetsTheTickAndTheWorkerAndDisablingCancelsBoth() {
        MoverWidgetReceiver().onEnabled(context)
        // Enabling must set the next tick one minute out and enqueue work that has not yet
        // finished.
        assertEquals(60_000L, alarms.nextScheduledAlarm!!.triggerAtTime - SystemClock.elapsedRealtime())
        assertFalse(work().single().state.isFinished)
        // The worker's first run re-arms the tick; it ends before the widget goes, as on a device.
        val deadline = System.currentTimeMillis() + 10_000
        // Waits while the worker runs, idling the main looper so its main-thread work can proceed,
        // and only then disables.
        while (work().single().state == WorkInfo.State.RUNNING && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        MoverWidgetReceiver().onDisabled(context)
        // After disabling, no alarm remains and the unique work is cancelled.
        assertNull(alarms.nextScheduledAlarm)
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test fun tickWithTheScreenOffOnlySetsTheNextOne() {
        // With the screen reported as off, the test expects the next tick three minutes out.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        WidgetTickReceiver().onReceive(context, Intent())
        assertEquals(180_000L, alarms.nextScheduledAlarm!!.triggerAtTime - SystemClock.elapsedRealtime())
    }
}

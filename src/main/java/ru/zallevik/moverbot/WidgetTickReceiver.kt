package ru.zallevik.moverbot

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock

import androidx.glance.appwidget.updateAll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Тикер автообновления виджета.
 *
 * Цепочка: onEnabled → schedule() → каждые 60с (ACTIVE) или 180с (IDLE при
 * погашенном экране) onReceive → updateAll → schedule(новый).
 *
 * Расписание самоподдерживаемое (переносится на следующий тик); при удалении
 * виджета цепочка гаснет (onDisabled → cancel).
 */
class WidgetTickReceiver : BroadcastReceiver() {

    /**
     * Runs on the main thread. The update itself runs on IO.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        // При погашенном экране не обновляем — только переносим следующий тик дальше.
        val interactive =
            (appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.isInteractive ?: true

        // With the screen off nothing is updated, but the next tick is still set at 180 s so the
        // chain survives.
        if (!interactive) {
            schedule(appCtx, delayMs = IDLE_MS)
            return
        }

        // goAsync keeps the broadcast alive until finish(), since updateAll is suspending.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Обновляем все инстансы нашего виджета.
                MoverWidget().updateAll(appCtx)
            } catch (_: Exception) {
                // Ошибка обновления — просто ждём следующего тика.
            } finally {
                // Rescheduling in finally keeps the chain alive when the update throws. finish()
                // comes last because the process may be reclaimed after it.
                schedule(appCtx, delayMs = ACTIVE_MS)
                pending.finish()
            }
        }
    }

    companion object {
        private const val ACTION = "ru.zallevik.moverbot.WIDGET_TICK"
        /** Интервал при включённом экране. */
        private const val ACTIVE_MS = 60_000L
        /** Редкий интервал при выключенном экране. */
        private const val IDLE_MS = 180_000L

        private fun pendingIntent(context: Context): PendingIntent {
            val i = Intent(context, WidgetTickReceiver::class.java).setAction(ACTION)
            // The same component, action and request code 0 give one shared PendingIntent. Each
            // schedule replaces the pending alarm, and cancel reaches it.
            return PendingIntent.getBroadcast(
                context, 0, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /** Ставит следующий тик через delayMs (по умолчанию ACTIVE). */
        fun schedule(context: Context, delayMs: Long = ACTIVE_MS) {
            // Without an AlarmManager no tick is set, and the chain waits for the worker to re-arm
            // it.
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // ELAPSED_REALTIME — не будит устройство, срабатывает при его пробуждении.
            am.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delayMs,
                pendingIntent(context),
            )
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.cancel(pendingIntent(context))
        }
    }
}

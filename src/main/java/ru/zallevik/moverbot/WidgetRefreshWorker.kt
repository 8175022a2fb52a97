/*
 * Runs a WorkManager job every 15 minutes that redraws all MoverWidget instances and re-arms the
 * WidgetTickReceiver alarm, so the minute chain restarts if it was dropped. Both enqueue and
 * cancel act on the one unique work name, NAME.
 */
package ru.zallevik.moverbot

import android.content.Context

import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Страховочное обновление виджета — раз в 15 минут.
 * Основной частый refresh даёт WidgetTickReceiver (alarm).
 */
class WidgetRefreshWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        MoverWidget().updateAll(applicationContext)
        // Заодно поддерживаем минутную цепочку живой.
        WidgetTickReceiver.schedule(applicationContext)
        return Result.success()
    }

    companion object {
        private const val NAME = "moverbot-widget-refresh"

        /** Ставит периодическое (15 мин) обновление. */
        fun enqueue(context: Context) {
            // 15 minutes is the shortest period WorkManager allows for periodic work.
            val req = PeriodicWorkRequest.Builder(WidgetRefreshWorker::class.java, 15, TimeUnit.MINUTES)
                .build()
            // UPDATE keeps an already enqueued job under NAME and only updates its request, so a
            // repeated enqueue adds no duplicate.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}

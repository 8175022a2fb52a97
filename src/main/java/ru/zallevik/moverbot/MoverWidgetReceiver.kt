/*
 * Binds MoverWidget to the app widget host and starts both refresh paths, the periodic worker and
 * the alarm tick chain, when the first instance is placed.
 */
package ru.zallevik.moverbot

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MoverWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MoverWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetRefreshWorker.enqueue(context)
        // Первый тик через стандартный интервал; цепочка дальше самоподдерживается.
        WidgetTickReceiver.schedule(context)
    }

    override fun onDisabled(context: Context) {
        // When the last instance is removed, both paths are stopped through the same unique work
        // name and alarm intent they were started with.
        WidgetRefreshWorker.cancel(context)
        WidgetTickReceiver.cancel(context)
        super.onDisabled(context)
    }
}

/*
 * Renders a home-screen widget with the portfolio total. provideGlance settles all data before
 * composing: no session gives the signed-out state, a failed portfolio fetch gives the error
 * state, and otherwise the total is used. Content then only maps that WidgetData to a text and a
 * color. formatRub turns the total into a grouped ruble string, and the app screens reuse it
 * through fmtRub.
 */
package ru.zallevik.moverbot

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.util.Locale
import ru.zallevik.moverbot.data.Repository
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.ui.theme.MoverColors

/** Виджет рабочего стола: итог портфеля; нажатие открывает приложение. */
class MoverWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = when {
            // The session check comes first, so a signed-out user sees the prompt instead of a
            // network error. Any exception thrown by the fetch, session loss included, ends up as
            // error = true.
            !ApiClient.get(context).hasSession() -> WidgetData(loggedIn = false)
            else -> runCatching { WidgetData(total = Repository(context).portfolio().total) }
                .getOrElse { WidgetData(error = true) }
        }
        provideContent { Content(data) }
    }

    @Composable
    private fun Content(d: WidgetData) {
        Column(
            GlanceModifier.fillMaxSize().background(MoverColors.panel).padding(10.dp)
                .clickable(actionStartActivity<MainActivity>()),
        ) {
            Text("Mover", style = TextStyle(color = ColorProvider(MoverColors.muted), fontSize = 11.sp))
            // The signed-out branch wins over error. A total of exactly zero counts as
            // non-negative and is drawn green.
            val (text, color) = when {
                !d.loggedIn -> "Войдите в приложение" to MoverColors.muted
                d.error -> "Нет связи" to MoverColors.red
                else -> formatRub(d.total) to (if (d.total >= 0) MoverColors.green else MoverColors.red)
            }
            Text(text, style = TextStyle(color = ColorProvider(color), fontSize = 18.sp, fontWeight = FontWeight.Bold))
        }
    }
}

/**
 * Example: 1234567.4 gives "+1 234 567 ₽". Zero gets a plus sign.
 */
internal fun formatRub(v: Double): String {
    val sign = if (v >= 0) "+" else "\u2212"   // "−" знак минуса
    // Locale.US fixes the grouping character to a comma, which is then swapped for a space. The
    // sign is added separately, so only the absolute value is formatted. Example: -1234.5 becomes
    // "1,235" because Formatter rounds half up, then "1 235", and the result is "−1 235 ₽".
    val grouped = "%,.0f".format(Locale.US, Math.abs(v)).replace(",", " ")
    return "$sign$grouped \u20BD"
}

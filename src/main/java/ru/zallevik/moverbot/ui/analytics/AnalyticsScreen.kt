/*
 * Renders the analytics screen from an AnalyticsViewModel. The view model's state chooses between
 * a spinner, an error box with a retry button, and a money-flow card, while its period, offline
 * and refreshing values drive the header and the period chips. The first show and the retry button
 * call load with its default arguments. The 30 s timer, pull-to-refresh and the header button call
 * load with showLoading = false. Period chips call select, and the card builds one MetricRow per
 * MoneyFlow field.
 */
package ru.zallevik.moverbot.ui.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.zallevik.moverbot.model.MoneyFlow
import ru.zallevik.moverbot.ui.AutoRefresh
import ru.zallevik.moverbot.ui.Refreshable
import ru.zallevik.moverbot.ui.UiState
import ru.zallevik.moverbot.ui.fmtRub
import ru.zallevik.moverbot.ui.theme.MoverColors

/** Аналитика: выбор периода и карточка движения средств. Первая загрузка — при показе, дальше авто-обновление и pull-to-refresh. */
@Composable
fun AnalyticsScreen(onNeedAuth: () -> Unit, vm: AnalyticsViewModel = viewModel()) {
    // The effect is keyed on Unit, so it runs once each time the screen enters composition. The
    // Loading check keeps a view model that already holds Data or Error from being loaded again
    // just because the screen was composed again.
    LaunchedEffect(Unit) { if (vm.state is UiState.Loading) vm.load() }
    // Авто-обновление аналитики каждые 30 с.
    AutoRefresh(30_000L) { vm.load(showLoading = false) }
    // Pull-to-refresh: тянем вниз → перезагрузка периода.
    Refreshable(vm.refreshing, { vm.load(showLoading = false) }) {
    // Everything below is the content slot of Refreshable. The column scrolls vertically so that
    // the card and its rows stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().background(MoverColors.bg).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Аналитика", color = MoverColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The offline hint sits next to the button and does not replace the content, so
                // whatever state is current stays visible under it.
                if (vm.offline) Text("нет связи, обновляю…", color = MoverColors.muted, fontSize = 11.sp)
                // Гасим на время обновления, чтобы не запускать повторные запросы.
                Button(onClick = { vm.load(showLoading = false) }, enabled = !vm.refreshing) { Text("⟳") }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The selector only reports the tapped Period to select; it keeps no selection of its own
        // and highlights whatever vm.period holds.
        PeriodSelector(current = vm.period, onSelect = { vm.select(it) })
        Spacer(Modifier.height(14.dp))
        // vm.state is read once into s, so each branch smart-casts that same value instead of
        // reading the state again.
        when (val s = vm.state) {
            is UiState.Loading -> Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MoverColors.accent)
            }
            is UiState.Error -> {
                // Сессия истекла — переход на авторизацию.
                LaunchedEffect(s) { checkNeedAuth(s, onNeedAuth) }
                // This box uses the same 180 dp height as the Loading box, so the area under the
                // selector keeps its size when switching between these two states.
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The error's message is shown as it is, in the muted colour.
                        Text(s.message, color = MoverColors.muted, fontSize = 14.sp)
                        // Retry calls load with its default arguments, unlike the showLoading = false
                        // calls used by the button, timer and pull-down.
                        Spacer(Modifier.height(12.dp)); Button(onClick = { vm.load() }) { Text("Повторить") }
                    }
                }
            }
            is UiState.Data -> FlowCard(s.value)
        }
    }
    }
}

/** Горизонтально скроллимый ряд кнопок периода. Активный — акцентный fill, остальные — фон поля. */
@Composable
private fun PeriodSelector(current: Period, onSelect: (Period) -> Unit) {
    // Chips follow the declaration order of Period.entries, and horizontal scrolling keeps all of
    // them reachable when they are wider than the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (p in Period.entries) {
            // Only the chip equal to current is drawn as active, so exactly one chip is
            // highlighted whenever current is one of the entries.
            val active = p == current
            Box(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (active) MoverColors.accent else MoverColors.field)
                    .clickable { onSelect(p) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(p.title, color = if (active) Color.White else MoverColors.muted, fontSize = 13.sp)
            }
        }
    }
}

/** Карточка потока средств с метрик-строками. Зелёный/красный для положительных/отрицательных значений со знаком. */
@Composable
private fun FlowCard(f: MoneyFlow) {
    // The clip and the border use the same 14 dp shape, so the outline follows the rounded corners
    // of the panel background.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MoverColors.panel)
            .border(1.dp, MoverColors.line, RoundedCornerShape(14.dp)).padding(16.dp),
    ) {
        Column {
            Text("Статистика движения средств", color = MoverColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // Rows with signColor = true are coloured by sign: above zero is green, below zero is
            // red, and exactly zero uses the plain text colour.
            MetricRow("Доходность", f.profit, signColor = true)
            MetricRow("Дивиденды", f.dividends, signColor = true)
            // «Доход на фонде» приходит не всегда: null → строки нет.
            f.fundPnl?.let { MetricRow("Доход на фонде", it, signColor = true) }
            MetricRow("Комиссия", f.commission, signColor = true)
            MetricRow("Платёж за маржиналку", f.marginFee, signColor = true)
            MetricRow("Налоги", f.tax, signColor = true)
            Spacer(Modifier.height(6.dp))
            // These three rows pass signColor = false, so they always use the plain text colour
            // and fmtRub gets false as its second argument.
            MetricRow("Оборот", f.turnover, signColor = false)
            MetricRow("Пополнения", f.deposits, signColor = false)
            MetricRow("Выводы", f.withdrawals, signColor = false)
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MoverColors.line)
            Spacer(Modifier.height(10.dp))
            // big = true gives the totals larger, bolder text than the metric rows above the
            // divider.
            MetricRow("Итого", f.total, signColor = true, big = true)
            // Общий итог показываем, только если он есть.
            f.grandTotal?.let { MetricRow("Общий итог", it, signColor = true, big = true) }
            // Справочная оценка налога на прибыль, приглушённым цветом.
            MetricRow("Налог на прибыль · прогноз", f.profitTaxEst, signColor = false, muted = true)
        }
    }
}

/**
 * Draws one label–value row, with the label on the left and the formatted amount on the right. It
 * is shared by every line of FlowCard.
 */
@Composable
private fun MetricRow(label: String, value: Double, signColor: Boolean, big: Boolean = false, muted: Boolean = false) {
    // The checks run in order, so muted beats sign colouring. For example, a profitTaxEst of -500
    // stays muted rather than red. A NaN value fails both comparisons and falls through to the
    // text colour.
    val color = when {
        muted -> MoverColors.muted
        !signColor -> MoverColors.text
        value > 0 -> MoverColors.green
        value < 0 -> MoverColors.red
        else -> MoverColors.text
    }
    // Big rows get 3 dp of vertical padding instead of 4 dp, which partly offsets their larger
    // font.
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (big) 3.dp else 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top,
    ) {
        // The label is always muted; only the value's colour depends on muted, signColor and sign.
        Text(label, color = MoverColors.muted, fontSize = if (big) 15.sp else 13.sp,
            fontWeight = if (big) FontWeight.SemiBold else FontWeight.Normal)
        // The same signColor flag picks the colour and is also passed to fmtRub, so the two never
        // disagree for a row.
        Text(fmtRub(value, signColor), color = color,
            fontSize = if (big) 17.sp else 13.sp,
            fontWeight = if (big) FontWeight.Bold else FontWeight.Medium)
    }
}

/*
 * Draws the portfolio tab as one LazyColumn whose body follows the view model's UiState: a spinner
 * while loading, a message on error, or, with data, a grid of money cells, the open positions and
 * the closed-trade statistics. PortfolioViewModel holds all the state, including the stats period,
 * the trades and the withdrawal dialog flags, and every tap calls back into one of its methods.
 * cells turns a PortfolioSnapshot into MoneyCell values, which CellView draws two per row. The
 * withdrawal dialog sits outside the list and reads the same snapshot.
 */
package ru.zallevik.moverbot.ui.portfolio

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.zallevik.moverbot.model.PortfolioSnapshot
import ru.zallevik.moverbot.model.Position
import ru.zallevik.moverbot.ui.UiState
import ru.zallevik.moverbot.ui.fmtRub
import ru.zallevik.moverbot.ui.theme.MoverColors

/** Портфель: шапка, денежные ячейки, позиции, статистика сделок и вывод. Первая загрузка — при показе. */
@Composable
fun PortfolioScreen(onNeedAuth: () -> Unit, vm: PortfolioViewModel = viewModel()) {
    // Loads only while the state is still Loading. Coming back to the tab while the view model
    // still has data does not fetch again.
    LaunchedEffect(Unit) { if (vm.state is UiState.Loading) vm.load() }
    val state = vm.state
    LazyColumn(
        Modifier.fillMaxSize().background(MoverColors.bg).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is the first item in every state, so it stays visible during loading and on
        // errors.
        item { Spacer(Modifier.height(2.dp)); PortfolioHeader(vm) }
        when (state) {
            is UiState.Loading -> item {
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MoverColors.accent)
                }
            }
            is UiState.Error -> item {
                // Keyed on the error value, so onNeedAuth fires once per new error, and only for
                // errors marked needAuth. Other errors just show their message.
                LaunchedEffect(state) { if (state.needAuth) onNeedAuth() }
                Text(state.message, color = MoverColors.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 24.dp))
            }
            is UiState.Data -> {
                // chunked(2) builds rows of two. The eleven cells give five full rows and a last
                // row with one cell.
                items(cells(state.value, vm).chunked(2)) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (c in row) CellView(c, Modifier.weight(1f))
                        // The spacer fills the empty half, so a lone cell keeps half width instead
                        // of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                item { Title("Позиции · ${state.value.count}") }
                items(state.value.positions) { PositionRow(it) }
                item { StatsBlock(vm) }
            }
        }
    }
    // Without data the dialog gets null and shows only the amount field and messages.
    if (vm.withdrawDialog) WithdrawDialog(vm, (state as? UiState.Data)?.value)
}

/**
 * Zero is drawn in the plain text color, neither green nor red.
 */
private fun signColor(v: Double) = when {
    v > 0 -> MoverColors.green
    v < 0 -> MoverColors.red
    else -> MoverColors.text
}

/**
 * Locale.US keeps a dot as the decimal separator: 3.456 gives "3.46%".
 */
private fun pct(v: Double) = "%.2f%%".format(Locale.US, v)

/**
 * Optional values that are missing show "—". Leverage prints like "1.50×" and turns amber only
 * above 1, so exactly 1 stays plain. The fund cell's sub line is the signed fund profit, colored
 * by its sign and muted when absent. The last cell is the only action: it opens the withdrawal
 * dialog and is highlighted while a withdrawal is active.
 */
private fun cells(s: PortfolioSnapshot, vm: PortfolioViewModel): List<MoneyCell> = listOfNotNull(
    MoneyCell("Всего", fmtRub(s.total, false), MoverColors.text, s.account?.let { "счёт $it" }),
    MoneyCell("Свободно", fmtRub(s.free, false), signColor(s.free)),
    MoneyCell("Лонги", fmtRub(s.longs, false), MoverColors.text),
    MoneyCell("Шорты", fmtRub(s.shorts, false), MoverColors.text),
    MoneyCell("Фонд", fmtRub(s.fund, false), MoverColors.text, s.fundProfit?.let { fmtRub(it, true) },
        s.fundProfit?.let { signColor(it) } ?: MoverColors.muted),
    MoneyCell("Плечо", "%.2f×".format(Locale.US, s.leverage), if (s.leverage > 1) MoverColors.amber else MoverColors.text),
    MoneyCell("Заём", fmtRub(s.borrow, false), MoverColors.text, "рубли ${fmtRub(s.borrowRub, false)}"),
    MoneyCell("Маржа завтра", s.marginFeeTomorrow?.let { fmtRub(it, false) } ?: "—", MoverColors.text),
    MoneyCell("Доступно к выводу", s.withdrawable?.let { fmtRub(it, false) } ?: "—", MoverColors.text),
    MoneyCell("Ожидаемая доходность", pct(s.expectedYield), signColor(s.expectedYield), s.expectedYieldRub?.let { fmtRub(it, true) }),
    MoneyCell(
        "Вывод", s.withdraw?.let { "${it.progressPct}%" } ?: "—", MoverColors.text,
        s.withdraw?.let { fmtRub(it.target, false) }, onClick = vm::openWithdraw,
        action = true, actionActive = s.withdraw?.active == true,
    ),
)

@Composable
private fun CellView(c: MoneyCell, modifier: Modifier) {
    // An active action cell gets the accent color, an idle action cell the field color, and plain
    // cells the panel color.
    val bg = when {
        c.action && c.actionActive -> MoverColors.accent
        c.action -> MoverColors.field
        else -> MoverColors.panel
    }
    // clip comes before background, so the corners are rounded. clickable is added only when
    // onClick is set, and it comes before padding, so the padded area responds to taps too.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(bg)
            .then(if (c.onClick != null) Modifier.clickable { c.onClick.invoke() } else Modifier)
            .padding(12.dp),
    ) {
        // On the accent background, the label and value switch to white. Otherwise the value uses
        // the cell's own color.
        Text(c.label, color = if (c.action && c.actionActive) Color.White else MoverColors.muted, fontSize = 12.sp)
        Text(c.value, color = if (c.action && c.actionActive) Color.White else c.color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        c.sub?.let { Text(it, color = c.subColor, fontSize = 11.sp) }
    }
}

@Composable
private fun Title(text: String) =
    Text(text, color = MoverColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))

@Composable
private fun PositionRow(p: Position) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MoverColors.panel).padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(p.ticker, color = MoverColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // quantity is cut to a whole number by toLong, so 10.7 shows as 10 шт.
            Text("${p.name} · ${p.direction} · ${p.quantity.toLong()} шт", color = MoverColors.muted, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(fmtRub(p.sum, false), color = MoverColors.text, fontSize = 14.sp)
            // The color follows the ruble yield, not the percent.
            Text("${fmtRub(p.yieldRub, true)} · ${pct(p.yieldPct)}", color = signColor(p.yieldRub), fontSize = 11.sp)
        }
    }
}

@Composable
private fun StatsBlock(vm: PortfolioViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Title("Закрытые сделки")
            // The small spinner beside the title is driven only by vm.statsLoading.
            if (vm.statsLoading) CircularProgressIndicator(Modifier.size(14.dp), color = MoverColors.accent, strokeWidth = 2.dp)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per StatsPeriod. The chip equal to vm.statsPeriod is highlighted, and a tap
            // asks the view model to switch periods.
            for (p in StatsPeriod.entries) {
                val active = p == vm.statsPeriod
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp))
                        .background(if (active) MoverColors.accent else MoverColors.field)
                        .clickable { vm.selectStatsPeriod(p) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) { Text(p.title, color = if (active) Color.White else MoverColors.muted, fontSize = 12.sp) }
            }
        }
        for (t in vm.trades) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${t.ticker} · ${t.direction}", color = MoverColors.text, fontSize = 13.sp)
                // Gross and net carry signs, commission never does. Example: gross 1200,
                // commission 35, net 1165 and pct 2.1 print "+1 200 ₽ − 35 ₽ = +1 165 ₽ (2.10%)",
                // colored by the net value.
                Text(
                    "${fmtRub(t.gross, true)} − ${fmtRub(t.commission, false)} = ${fmtRub(t.net, true)} (${pct(t.pct)})",
                    color = signColor(t.net), fontSize = 12.sp,
                )
            }
        }
        // With no trades a placeholder line shows. The margin fee line is shown either way.
        if (vm.trades.isEmpty()) Text("Сделок нет", color = MoverColors.muted, fontSize = 12.sp)
        Text("Маржинальная комиссия: ${fmtRub(vm.statsMarginFee, false)}", color = MoverColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun WithdrawDialog(vm: PortfolioViewModel, s: PortfolioSnapshot?) {
    // The amount lives only while the dialog is in the composition, so reopening the dialog starts
    // with an empty field.
    var amount by remember { mutableStateOf("") }
    val w = s?.withdraw
    AlertDialog(
        onDismissRequest = vm::closeWithdraw,
        title = { Text("Вывод средств") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Target, progress and maximum appear only when the snapshot has a withdrawal
                // record.
                if (w != null) {
                    Text("Цель ${fmtRub(w.target, false)} · ${w.status}" + if (w.ready) " · готово" else "")
                    Text("Накоплено ${fmtRub(w.avail, false)} · фонд ${fmtRub(w.fund, false)} · ${w.progressPct}%")
                    Text("Максимум ${fmtRub(w.availableMax, false)}", color = MoverColors.muted, fontSize = 12.sp)
                }
                // On confirm, the text is parsed with a comma read as a decimal point, so "1500,5"
                // gives 1500.5. Text that does not parse, such as "1 500", makes the button do
                // nothing.
                OutlinedTextField(amount, { amount = it }, label = { Text("Сумма, ₽") }, singleLine = true)
                vm.withdrawMsg?.let { Text(it, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { amount.replace(',', '.').toDoubleOrNull()?.let(vm::startWithdraw) },
                enabled = !vm.withdrawBusy,
            ) { Text("Вывести") }
        },
        dismissButton = {
            Row {
                // The cancel button appears only while a withdrawal is active and, like confirm,
                // is disabled while withdrawBusy is true.
                if (w?.active == true) TextButton(onClick = vm::cancelWithdraw, enabled = !vm.withdrawBusy) { Text("Отменить вывод") }
                TextButton(onClick = vm::closeWithdraw) { Text("Закрыть") }
            }
        },
    )
}

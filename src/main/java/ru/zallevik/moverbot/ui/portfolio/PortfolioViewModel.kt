/*
 * Holds the Compose-observable state of the portfolio screen: the portfolio snapshot, the
 * closed-trade statistics for the selected period, and the withdrawal dialog. load fetches the
 * snapshot in a coroutine and also calls loadStats, so both requests run in parallel. A failed
 * snapshot fetch becomes UiState.Error, except that a generic error while data is already shown
 * only sets offline. Withdrawal actions store the result or error text in withdrawMsg and then
 * reload without showing Loading.
 */
package ru.zallevik.moverbot.ui.portfolio

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.zallevik.moverbot.data.NoTokenException
import ru.zallevik.moverbot.data.Repository
import ru.zallevik.moverbot.model.ClosedTrade
import ru.zallevik.moverbot.model.PortfolioSnapshot
import ru.zallevik.moverbot.model.TradeStats
import ru.zallevik.moverbot.net.SessionExpiredException
import ru.zallevik.moverbot.ui.UiState

/** Портфель и статистика закрытых сделок за выбранный период. */
class PortfolioViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repository(app)

    /**
     * Starts as Loading; load replaces it with Data or Error.
     */
    var state by mutableStateOf<UiState<PortfolioSnapshot>>(UiState.Loading); private set
    var refreshing by mutableStateOf(false); private set     // тихий ⟳
    var offline by mutableStateOf(false); private set        // данные отображаются, но обновить не вышло

    /** Период статистики и его результат. */
    var statsPeriod by mutableStateOf(StatsPeriod.TODAY); private set
    var trades by mutableStateOf<List<ClosedTrade>>(emptyList()); private set
    var statsMarginFee by mutableStateOf(0.0); private set
    var statsLoading by mutableStateOf(false); private set
    private var statsJob: Job? = null

    /**
     * Pass showLoading = false to keep the current screen while refetching; the withdrawal actions
     * do this.
     */
    fun load(showLoading: Boolean = true) {
        // «Loading» только на самом первом показе; если данные уже есть — тихий перезапрос.
        if (showLoading && state !is UiState.Data) state = UiState.Loading
        refreshing = true
        viewModelScope.launch {
            try {
                state = UiState.Data(repo.portfolio())
                offline = false
            } catch (_: NoTokenException) {
                state = UiState.Error("Подключите T-Invest токен на сайте mt.example", true)
            } catch (_: SessionExpiredException) {
                state = UiState.Error("Сессия истекла — войдите заново", needAuth = true)
            } catch (e: Exception) {
                // Если данные уже есть — помечаем их устаревшими; иначе показываем ошибку.
                if (state is UiState.Data) offline = true
                else state = UiState.Error(e.message ?: "Ошибка сети")
            }
            // Every exception is caught above, so the refresh indicator is cleared after success
            // and failure alike.
            refreshing = false
        }
        // параллельно перечитываем статистику закрытых сделок
        loadStats()
    }

    fun selectStatsPeriod(p: StatsPeriod) {
        // Reselecting the current period does not send a request.
        if (p == statsPeriod) return
        statsPeriod = p
        loadStats()
    }

    fun loadStats() {
        statsLoading = true
        // A newer request replaces one still running; the replaced one changes nothing.
        statsJob?.cancel()
        statsJob = viewModelScope.launch {
            // Failures are swallowed here, so trades and statsMarginFee keep the last successful
            // result.
            runCatching { repo.stats(statsPeriod.key) }.onSuccess { s ->
                trades = s.trades
                statsMarginFee = s.marginFee
            }
            // A cancelled job skips this, because the job that replaced it has already set
            // statsLoading and will clear it itself.
            if (isActive) statsLoading = false
        }
    }

    // ── Вывод из T-Invest: старт и отмена.

    var withdrawDialog by mutableStateOf(false); private set
    var withdrawBusy by mutableStateOf(false); private set
    var withdrawMsg by mutableStateOf<String?>(null); private set

    /**
     * Clears the previous result so a reopened dialog starts empty.
     */
    fun openWithdraw() { withdrawMsg = null; withdrawDialog = true }
    fun closeWithdraw() { withdrawDialog = false }

    fun startWithdraw(amount: Double) {
        withdrawBusy = true; withdrawMsg = null
        viewModelScope.launch {
            // On success the text returned by withdrawStart is shown; on failure the exception
            // message, or a fallback text when it has none.
            withdrawMsg = runCatching { repo.withdrawStart(amount) }
                .getOrElse { it.message ?: "Ошибка" }
            withdrawBusy = false
            load(showLoading = false)   // тихо обновить портфель после старта вывода
        }
    }

    fun cancelWithdraw() {
        withdrawBusy = true; withdrawMsg = null
        viewModelScope.launch {
            withdrawMsg = runCatching { repo.withdrawCancel() }
                .getOrElse { it.message ?: "Ошибка" }
            withdrawBusy = false
            // Reloads so the snapshot reflects the cancelled withdrawal, keeping the current data
            // on screen.
            load(showLoading = false)
        }
    }
}

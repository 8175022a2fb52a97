package ru.zallevik.moverbot.ui.analytics

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.zallevik.moverbot.data.NoTokenException
import ru.zallevik.moverbot.data.Repository
import ru.zallevik.moverbot.model.MoneyFlow
import ru.zallevik.moverbot.net.SessionExpiredException
import ru.zallevik.moverbot.ui.UiState

/**
 * Аналитика T-Invest денег: money-flow за выбранный период, вкладки периодов,
 * показ имеющихся данных + тихое обновление.
 */
class AnalyticsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repository(app)

    var period by mutableStateOf(Period.MONTH); private set
    var state by mutableStateOf<UiState<MoneyFlow>>(UiState.Loading); private set
    var refreshing by mutableStateOf(false); private set
    var offline by mutableStateOf(false); private set
    private var job: Job? = null

    fun select(p: Period) {
        // Reselecting the current period is skipped only while data is shown; after Loading or
        // Error it reloads.
        if (p == period && state is UiState.Data) return
        period = p; load()
    }

    fun load(showLoading: Boolean = true) {
        // Shown data stays visible during a refresh; Loading replaces only an empty or failed
        // screen.
        if (showLoading && state !is UiState.Data) state = UiState.Loading
        refreshing = true
        // A newer load replaces one still running, so a late answer can't show another period.
        job?.cancel()
        job = viewModelScope.launch {
            try {
                // offline is cleared only on a successful fetch.
                state = UiState.Data(repo.moneyFlow(period.key)); offline = false
            } catch (_: NoTokenException) {
                // Token and session failures replace even shown data, unlike generic errors below.
                state = UiState.Error("Подключите T-Invest токен на сайте mt.example", noToken = true)
            } catch (_: SessionExpiredException) {
                state = UiState.Error("Сессия истекла — войдите заново", needAuth = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Данные уже показаны → оставляем их с меткой офлайн; иначе ошибка.
                if (state is UiState.Data) offline = true
                else state = UiState.Error(e.message ?: "Ошибка сети")
            }
            // Cleared after success and after every error; a replaced load leaves it to the newer one.
            refreshing = false
        }
    }
}

package ru.zallevik.moverbot.ui.analytics

import ru.zallevik.moverbot.model.MoneyFlow
import ru.zallevik.moverbot.ui.UiState

/**
 * Если состояние = Error{needAuth=true} — вызывает [onNeedAuth] (переход на вход).
 */
internal fun checkNeedAuth(state: UiState<MoneyFlow>, onNeedAuth: () -> Unit) {
    // Loading and Data return here; only an Error with needAuth triggers sign-in.
    val err = state as? UiState.Error ?: return
    if (err.needAuth) onNeedAuth()
}

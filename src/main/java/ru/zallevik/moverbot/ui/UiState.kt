package ru.zallevik.moverbot.ui

/** Состояние экрана: загрузка / данные / ошибка (с флагами «нужен токен» и «нужен вход»). */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Data<T>(val value: T) : UiState<T>
    /**
     * noToken and needAuth both default to false, so plain failures need only a message.
     */
    data class Error(val message: String, val noToken: Boolean = false, val needAuth: Boolean = false) : UiState<Nothing>
}

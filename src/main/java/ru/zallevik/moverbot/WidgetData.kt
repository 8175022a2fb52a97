package ru.zallevik.moverbot

/** Снимок данных для виджета. */
data class WidgetData(
    val loggedIn: Boolean = true,
    val total: Double = 0.0,
    val error: Boolean = false,
)

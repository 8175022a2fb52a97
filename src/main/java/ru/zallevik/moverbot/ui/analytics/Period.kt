package ru.zallevik.moverbot.ui.analytics

/** Периоды аналитики: ключ для запроса и заголовок вкладки. */
enum class Period(val key: String, val title: String) {
    /**
     * key is passed to repo.moneyFlow unchanged; MONTH is the view model's starting period.
     */
    TODAY("today", "Сегодня"),
    WEEK("week", "Тек. неделя"),
    PREV_WEEK("prev_week", "Прошлая неделя"),
    MONTH("month", "Тек. месяц"),
    PREV_MONTH("prev_month", "Прошлый месяц"),
    YEAR("year", "Тек. год"),
    PREV_YEAR("prev_year", "Прошлый год"),
}

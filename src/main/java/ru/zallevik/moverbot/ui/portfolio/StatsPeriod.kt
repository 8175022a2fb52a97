/*
 * Each key is the period string that PortfolioViewModel passes to repo.stats; title is the label.
 */
package ru.zallevik.moverbot.ui.portfolio

/** Периоды статистики закрытых сделок. */
enum class StatsPeriod(val key: String, val title: String) {
    TODAY("today", "Сегодня"),
    YESTERDAY("yesterday", "Вчера"),
    D7("7", "7 дней"),
    D30("30", "30 дней"),
    D90("90", "90 дней"),
    Y("365", "Год"),
    ALL("0", "Всё"),
}

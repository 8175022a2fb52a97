package ru.zallevik.moverbot.model

/** Закрытая сделка. */
data class ClosedTrade(val ticker: String, val direction: String, val gross: Double,
                       val commission: Double, val net: Double, val pct: Double)

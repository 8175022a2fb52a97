package ru.zallevik.moverbot.model

/**
 * «Куда ушли деньги» — разбивка P&L + движение денег + комиссии.
 * null где метрика неприменима к аккаунту.
 */
data class MoneyFlow(
    val profit: Double,             // итого прибыль
    val dividends: Double,          // дивиденды
    val turnover: Double,           // оборот
    val deposits: Double,           // пополнения
    val withdrawals: Double,        // выводы
    val commission: Double,         // комиссия
    val marginFee: Double,          // маржинальная комиссия
    val tax: Double,                // налог
    val profitTaxEst: Double,       // оценка налога с прибыли
    val total: Double,              // итого
    val grandTotal: Double?,
    val fundPnl: Double?,
    val fundTotal: Double?,
)

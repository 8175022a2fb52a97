/*
 * Holds one immutable snapshot of a portfolio's totals, flags and positions, and derives debt and
 * leverage from the stored amounts on each read instead of storing them.
 */
package ru.zallevik.moverbot.model

data class PortfolioSnapshot(
    val total: Double,
    val free: Double,
    val longs: Double,
    val shorts: Double,
    val fund: Double,
    val fundProfit: Double?,
    val fundEarned: Double?,
    val cashSweep: Boolean,
    val expectedYield: Double,
    val expectedYieldRub: Double?,
    val marginFeeTomorrow: Double?,
    val withdrawable: Double?,
    val account: String?,
    val mode: String?,
    val count: Int,
    val instrOpen: Int?,
    val tickersCount: Int?,
    val withdraw: WithdrawStatus?,
    val positions: List<Position>
) {
    /** Рублёвый долг: отрицательная часть свободного остатка. */
    val borrowRub: Double get() = maxOf(0.0, -free)
    /** Всего заимствовано: рублёвый долг + стоимость шортов. */
    val borrow: Double get() = borrowRub + shorts
    /**
     * Gross exposure over total: total 100, longs 150, shorts 30 gives 1.8; a zero total returns
     * 0.0 instead of dividing by zero.
     */
    val leverage: Double get() = if (total != 0.0) (longs + shorts) / total else 0.0
}

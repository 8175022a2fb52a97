/*
 * Pairs a list of closed trades with one margin fee amount.
 */
package ru.zallevik.moverbot.model

data class TradeStats(
    val trades: List<ClosedTrade>,
    val marginFee: Double
)

/*
 * Holds one position's prices, yield, size and trade settings as an immutable value compared field
 * by field.
 */
package ru.zallevik.moverbot.model

data class Position(
    val ticker: String,
    val name: String,
    val logo: String,
    val avgPrice: Double,
    val currentPrice: Double,
    val yieldPct: Double,
    val yieldRub: Double,
    val sum: Double,
    val quantity: Double,
    val mode: String,
    val armed: Boolean,
    val minYieldPct: Double?,
    val opened: String?,
    val direction: String
)

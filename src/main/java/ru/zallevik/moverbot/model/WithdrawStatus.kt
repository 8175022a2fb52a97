/*
 * Immutable snapshot of a withdrawal's amounts, progress percentage and status text.
 */
package ru.zallevik.moverbot.model

data class WithdrawStatus(
    val active: Boolean,
    val target: Double,
    val status: String,
    val avail: Double,
    val fund: Double,
    val availableMax: Double,
    val progressPct: Int,
) {
    /**
     * True only for an exact, case-sensitive "ready" status.
     */
    val ready get() = status == "ready"
}

package ru.zallevik.moverbot

import java.util.Locale

/**
 * Example: 1234567.4 gives "+1 234 567 ₽". Zero gets a plus sign.
 */
internal fun formatRub(v: Double): String {
    val sign = if (v >= 0) "+" else "\u2212"   // "−" знак минуса
    val grouped = "%,.0f".format(Locale.US, Math.abs(v)).replace(",", " ")
    return "$sign$grouped \u20BD"
}

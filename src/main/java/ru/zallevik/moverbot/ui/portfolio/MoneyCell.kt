package ru.zallevik.moverbot.ui.portfolio

import androidx.compose.ui.graphics.Color
import ru.zallevik.moverbot.ui.theme.MoverColors

// ── Денежные ячейки ─────────────────────────────────────────────────────────

internal data class MoneyCell(
    val label: String,
    val value: String,
    val color: Color,
    val sub: String? = null,
    val subColor: Color = MoverColors.muted,
    /** Нажатие по ячейке. */
    val onClick: (() -> Unit)? = null,
    /** true — ячейка действия. */
    val action: Boolean = false,
    /** Активна ли ячейка-переключатель. */
    val actionActive: Boolean = false,
)

/*
 * Holds fixed ARGB colors in a singleton: the unsuffixed values make up the dark palette, and the
 * Light-suffixed ones replace a few of them for the light palette.
 */
package ru.zallevik.moverbot.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette for the dark and light schemes. */
object MoverColors {
    val bg = Color(0xFF0B0E14)
    val panel = Color(0xFF111721)
    val field = Color(0xFF171E28)
    /**
     * Alpha 0x24 (36 of 255, about 14%) makes this the only translucent color; every other entry
     * uses alpha 0xFF and is opaque.
     */
    val line = Color(0x2494A3B8)
    val text = Color(0xFFE7ECF3)
    val muted = Color(0xFF8A97A9)
    val accent = Color(0xFF4C8DFF)
    val green = Color(0xFF34D399)
    val red = Color(0xFFF87171)
    val amber = Color(0xFFFBBF24)

    val bgLight = Color(0xFFEDF1F6)
    val panelLight = Color(0xFFFFFFFF)
    val textLight = Color(0xFF0F172A)
    val mutedLight = Color(0xFF5B6676)
    val accentLight = Color(0xFF2563EB)
}

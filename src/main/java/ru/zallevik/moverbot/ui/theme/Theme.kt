/*
 * Maps the palette onto Material 3 color schemes and wraps the content in MaterialTheme, picking
 * dark or light by a flag that defaults to the system setting.
 */
package ru.zallevik.moverbot.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = MoverColors.accent,
    background = MoverColors.bg,
    onBackground = MoverColors.text,
    surface = MoverColors.panel,
    onSurface = MoverColors.text,
    error = MoverColors.red,
)

private val LightScheme = lightColorScheme(
    primary = MoverColors.accentLight,
    background = MoverColors.bgLight,
    onBackground = MoverColors.textLight,
    surface = MoverColors.panelLight,
    onSurface = MoverColors.textLight,
    error = MoverColors.red,
)

@Composable
fun MoverTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Both schemes are built once at file level, so each call only selects one.
    MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme, content = content)
}

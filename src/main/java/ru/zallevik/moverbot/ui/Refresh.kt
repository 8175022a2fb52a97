/*
 * Small Compose helpers shared by the screens: a periodic timer, a pull-to-refresh wrapper, and a
 * ruble formatter built on formatRub.
 */
package ru.zallevik.moverbot.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import ru.zallevik.moverbot.formatRub

/** Пока экран показан — вызывает [block] каждые [periodMs]. */
@Composable
fun AutoRefresh(periodMs: Long, block: () -> Unit) {
    // rememberUpdatedState lets the running loop call the newest block without restarting. Only a
    // change of periodMs restarts the effect, and leaving the composition cancels it. The first
    // call comes after one full period, not at once.
    val current by rememberUpdatedState(block)
    LaunchedEffect(periodMs) {
        while (true) { delay(periodMs); current() }
    }
}

/** Pull-to-refresh вокруг содержимого. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(refreshing: Boolean, onRefresh: () -> Unit, content: @Composable () -> Unit) {
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) { content() }
}

/** Сумма в рублях; со знаком при [sign], иначе без «+» (минус остаётся). */
fun fmtRub(value: Double, sign: Boolean): String =
    if (sign) formatRub(value) else formatRub(value).removePrefix("+")

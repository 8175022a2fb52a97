/*
 * Builds the main screen: a top bar with the title and a token reset button, a bottom bar with two
 * tabs, and a content area showing either the portfolio or the analytics screen. The chosen tab is
 * an index held in remembered state. Tapping a bar item writes that index, which recomposes both
 * the items' selected flags and the content. onNeedAuth is handed to whichever screen is shown,
 * and onLogout goes straight to the reset button.
 */
package ru.zallevik.moverbot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zallevik.moverbot.ui.analytics.AnalyticsScreen
import ru.zallevik.moverbot.ui.portfolio.PortfolioScreen
import ru.zallevik.moverbot.ui.theme.MoverColors

@Composable
fun MainScreen(onNeedAuth: () -> Unit, onLogout: () -> Unit) {
    // Tab index, where 0 is portfolio and 1 is analytics. Plain remember keeps it across
    // recompositions but not across configuration changes, so it falls back to 0 then.
    var tab by remember { mutableIntStateOf(0) }

    Scaffold(
        containerColor = MoverColors.bg,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MoverColors.panel)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Mover",
                    color = MoverColors.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Calls onLogout directly, and the caller decides what resetting does.
                TextButton(onClick = onLogout) {
                    Text("Сброс токена", color = MoverColors.muted, fontSize = 11.sp)
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = MoverColors.panel) {
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { Text("💼") },
                    label = { Text("Портфель") }
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = { Text("📊") },
                    label = { Text("Аналитика") }
                )
            }
        }
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // The content is padded by the Scaffold's insets so it stays clear of both bars. Any
            // index other than 0 shows analytics, so tab = 1 gives AnalyticsScreen.
            if (tab == 0) PortfolioScreen(onNeedAuth) else AnalyticsScreen(onNeedAuth)
        }
    }
}

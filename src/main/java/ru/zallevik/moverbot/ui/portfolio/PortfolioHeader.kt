/*
 * Draws the portfolio screen's top row as a lazy-list item, showing an offline note from the view
 * model's offline flag and a refresh button that calls its load and is disabled while the
 * refreshing flag is set.
 */
package ru.zallevik.moverbot.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zallevik.moverbot.ui.theme.MoverColors

/** Шапка экрана: заголовок, пометка об оффлайне и кнопка обновления. */
@Composable
fun LazyItemScope.PortfolioHeader(vm: PortfolioViewModel) {
    // SpaceBetween keeps the title at the left edge and the status-and-button group at the right
    // edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Портфель", color = MoverColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // When offline is false, the inner row holds only the button.
            if (vm.offline) Text("нет связи, обновляю…", color = MoverColors.muted, fontSize = 11.sp)
            // Taps cannot start another load while refreshing is true.
            Button(onClick = { vm.load(false) }, enabled = !vm.refreshing) { Text("↻") }
        }
    }
}

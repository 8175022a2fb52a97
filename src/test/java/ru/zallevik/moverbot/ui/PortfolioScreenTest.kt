/*
 * Drives PortfolioScreen with a shared PortfolioViewModel against the local Backend, checking both
 * the rendered text and the view model's state. The tests cover the snapshot, its positions and
 * per-period trade stats, dropping a late stats answer, and starting and cancelling a withdrawal.
 * They also cover keeping shown data when a reload fails, the sign-in prompt when the session
 * can't be renewed, and the message for an account without a token. setUp signs in before it
 * builds the view model and shows the screen, so the first load already has a session.
 */
package ru.zallevik.moverbot.ui

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallevik.moverbot.Host
import ru.zallevik.moverbot.model.PortfolioSnapshot
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend
import ru.zallevik.moverbot.ui.portfolio.PortfolioScreen
import ru.zallevik.moverbot.ui.portfolio.PortfolioViewModel

@RunWith(RobolectricTestRunner::class)
class PortfolioScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    private lateinit var vm: PortfolioViewModel
    private var needAuth = 0

    @Before fun setUp() {
        backend = Host.startFresh()
        runBlocking { ApiClient.get(Host.context).login("demo@mover.local", "mover-demo") }
        vm = PortfolioViewModel(Host.context as Application)
        Host.show { PortfolioScreen(onNeedAuth = { needAuth++ }, vm = vm) }
    }

    @After fun tearDown() = backend.stop()

    /**
     * Matches substrings, unlike the analytics test, so "41 130 ₽" is also found inside longer
     * labels.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    /**
     * Scrolls the single node that can scroll to an index until a node containing the text is
     * composed; onNode fails if more than one such node exists.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * A plain cast, so reading it while the state is not Data throws.
     */
    private val snapshot get() = (vm.state as UiState.Data<PortfolioSnapshot>).value

    @Test fun showsTheSnapshotPositionsAndStatsOfEachPeriod() {
        waitFor("41 130 ₽")
        compose.onNodeWithText("−30 000 ₽").assertExists()
        compose.onNodeWithText("2.43×").assertExists()
        scrollTo("MGNT")
        scrollTo("LKOH · long")
        // The starting stats period holds only the LKOH trade.
        assertEquals(listOf("LKOH"), vm.trades.map { it.ticker })
        // "7 дней" asks the backend for days=7, which it reads as six days back through today.
        compose.onNodeWithText("7 дней").performClick()
        waitFor("ROSN · long")
        // The wider window adds the VTBR and ROSN trades in the order the backend lists them.
        assertEquals(listOf("LKOH", "VTBR", "ROSN"), vm.trades.map { it.ticker })
        assertEquals(238.5, vm.statsMarginFee, 0.001)
    }

    @Test fun aLateAnswerForAnEarlierStatsPeriodIsDropped() {
        waitFor("41 130 ₽")
        scrollTo("7 дней")
        // Requests with days=yesterday are delayed a second, so the "Вчера" answer arrives after
        // the "7 дней" one.
        backend.slow = "days=yesterday"
        compose.onNodeWithText("Вчера").performClick()
        compose.onNodeWithText("7 дней").performClick()
        waitFor("ROSN · long")
        // A timeout is the expected outcome and runCatching swallows it; the list must still hold
        // the three 7-day trades.
        runCatching { compose.waitUntil(3_000) { compose.waitForIdle(); vm.trades.size != 3 } }
        assertEquals(listOf("LKOH", "VTBR", "ROSN"), vm.trades.map { it.ticker })
    }

    @Test fun startsAndCancelsAWithdrawal() {
        waitFor("41 130 ₽")
        scrollTo("Вывод")
        compose.onNodeWithText("Вывод").performClick()
        // The backend echoes the amount as a whole number, giving "Вывод 5000 ₽ запущен" for this
        // input.
        compose.onNodeWithText("Сумма, ₽").performTextInput("5000")
        compose.onNodeWithText("Вывести").performClick()
        waitFor("Вывод 5000 ₽ запущен")
        // The reloaded portfolio reports the withdrawal: the dialog offers to cancel it.
        waitFor("Отменить вывод")
        // The backend adds a withdraw block to the portfolio while a target is set, and the view
        // model's snapshot carries it.
        assertEquals(5000.0, snapshot.withdraw!!.target, 0.0)
        compose.onNodeWithText("Отменить вывод").performClick()
        waitFor("Вывод отменён")
        compose.waitUntil(10_000) { !shown("Отменить вывод") }
        // After the cancel the backend drops the block, so the reloaded snapshot has no withdraw.
        assertNull(snapshot.withdraw)
    }

    @Test fun failedReloadKeepsTheDataAndExpiredSessionAsksToSignIn() {
        waitFor("41 130 ₽")
        backend.stop()
        // "↻" triggers a reload, which now cannot connect.
        compose.onNodeWithText("↻").performClick()
        waitFor("нет связи, обновляю…")
        // The failed reload marks the data offline but keeps showing the last total.
        compose.onNodeWithText("41 130 ₽").assertExists()
        // Restarts on the same port with a new password and no sessions, so the next reload can
        // neither use its cookie nor sign in again.
        backend = Backend().apply { password = "changed" }.start(backend.url.substringAfterLast(':').toInt())
        compose.onNodeWithText("↻").performClick()
        waitFor("Сессия истекла — войдите заново")
        assertEquals(1, needAuth)
    }

    @Test fun accountWithoutTokenShowsItsMessage() {
        waitFor("41 130 ₽")
        // From now on the backend answers /api/portfolio with an error of no_token instead of the
        // snapshot.
        backend.hasToken = false
        // Reloads through the view model directly, without touching the screen.
        vm.load(false)
        waitFor("Подключите T-Invest токен")
        // The message replaces the data: the state is no longer Data.
        assertNull((vm.state as? UiState.Data))
    }
}

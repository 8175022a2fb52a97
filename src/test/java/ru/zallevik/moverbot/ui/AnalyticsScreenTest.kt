/*
 * Drives AnalyticsScreen under Robolectric against the local Backend after a fresh sign-in,
 * matching what the screen renders. The tests cover the money flow of the starting period and a
 * chosen one, dropping a late answer for a period no longer chosen, and retry after an error. They
 * also cover the reload on a 30 s timer and the sign-in prompt when an expired session can't be
 * renewed.
 */
package ru.zallevik.moverbot.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallevik.moverbot.Host
import ru.zallevik.moverbot.data.Repository
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend
import ru.zallevik.moverbot.ui.analytics.AnalyticsScreen
import ru.zallevik.moverbot.ui.analytics.AnalyticsViewModel

@RunWith(RobolectricTestRunner::class)
class AnalyticsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend
    /**
     * Counts calls of the onNeedAuth callback handed to the screen.
     */
    private var needAuth = 0

    @Before fun setUp() {
        backend = Host.startFresh()
        runBlocking { ApiClient.get(Host.context).login("demo@mover.local", "mover-demo") }
    }

    @After fun tearDown() = backend.stop()

    /**
     * True when at least one node shows exactly this text; waitFor polls it for up to 10 s.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Builds a new view model on each show, which needs Host.context to be an Application.
     */
    private fun show() = Host.show { AnalyticsScreen({ needAuth++ }, AnalyticsViewModel(Host.context as Application)) }

    @Test fun showsTheMoneyFlowOfTheStartingAndAChosenPeriod() {
        // Expected figures come from the same Repository call, so the test holds whatever day of
        // the month it runs on.
        val month = runBlocking { Repository(Host.context).moneyFlow("month") }
        show()
        waitFor(fmtRub(month.total, true))
        compose.onNodeWithText(fmtRub(month.turnover, false)).assertExists()
        compose.onNodeWithText("Сегодня").performClick()
        // Today: LKOH's 1 500 less 45.2 commission and 120.5 margin fee.
        waitFor("+1 334 ₽")
        compose.onNodeWithText("+1 500 ₽").assertExists()
        // The −120.5 margin fee is expected on screen as −121 ₽.
        compose.onNodeWithText("−121 ₽").assertExists()
    }

    @Test fun aLateAnswerForAnEarlierPeriodIsDropped() {
        show()
        waitFor("Итого")
        // Any request whose query holds period=prev_year waits a second, so that answer lands
        // after the one for today.
        backend.slow = "period=prev_year"
        compose.onNodeWithText("Прошлый год").performClick()
        compose.onNodeWithText("Сегодня").performClick()
        waitFor("+1 334 ₽")
        // A timeout here is the expected outcome and runCatching swallows it; the assertion below
        // then proves the late answer never replaced today's figures.
        runCatching { compose.waitUntil(3_000) { compose.waitForIdle(); !shown("+1 334 ₽") } }
        assertTrue(shown("+1 334 ₽"))
    }

    @Test fun errorOffersRetryAndTheTimerReloads() {
        // Kept so the restarted backend listens on the same URL the client already uses.
        val port = backend.url.substringAfterLast(':').toInt()
        backend.stop()
        show()
        waitFor("Повторить")
        // The new Backend has none of the old sessions, so this retry also has to sign in again.
        backend = Backend().start(port)
        compose.onNodeWithText("Повторить").performClick()
        waitFor("Итого")
        // With the data shown and the backend gone, the 30 s timer's quiet reload marks it offline.
        backend.stop()
        // Moves only the compose main clock, so the timer fires without waiting 30 s.
        compose.mainClock.advanceTimeBy(30_000)
        waitFor("нет связи, обновляю…")
    }

    @Test fun expiredSessionThatCannotBeRenewedAsksToSignIn() {
        backend.dropSessions()
        // With every session gone and the password changed, signing in again with the stored
        // credentials is refused.
        backend.password = "changed"
        show()
        waitFor("Сессия истекла — войдите заново")
        // The callback must fire exactly once, not on every failed load.
        assertEquals(1, needAuth)
    }
}

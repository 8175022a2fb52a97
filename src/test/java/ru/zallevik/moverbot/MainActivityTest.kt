/*
 * Drives MainActivity against a fresh Backend per test: signing in, keeping and dropping the
 * session, the login form's error messages, and the theme background for each dark flag. Every
 * test begins with Host.startFresh, so no session or client carries over from another test.
 */
package ru.zallevik.moverbot

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend
import ru.zallevik.moverbot.ui.theme.MoverColors
import ru.zallevik.moverbot.ui.theme.MoverTheme

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend

    @Before fun setUp() { backend = Host.startFresh() }
    @After fun tearDown() = backend.stop()

    /**
     * Polls the semantics tree for up to 10 seconds and fails with a timeout if the text never
     * appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test fun signInOpensMainScreenAndKeepsTheSession() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("demo@mover.local", "mover-demo")
            waitFor("Сброс токена")
        }
        // Checked after the first activity has closed, so the session must outlive that activity.
        assertTrue(ApiClient.get(Host.context).hasSession())
        // Started again: the kept session opens the main screen at once.
        ActivityScenario.launch(MainActivity::class.java).use {
            // No sign-in happens here: the main screen is expected at once. Tapping "Сброс токена"
            // must bring back the login button and leave no session.
            compose.onNodeWithText("Сброс токена").performClick()
            waitFor("Войти")
        }
        assertFalse(ApiClient.get(Host.context).hasSession())
    }

    @Test fun signInMistakesShowTheirMessages() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // An empty password gives the prompt message. The email stays in its field, so only
            // the password is typed before the second attempt.
            signIn("demo@mover.local", "")
            waitFor("Введите email и пароль")
            compose.onNodeWithText("Пароль").performTextInput("wrong")
            compose.onNodeWithText("Войти").performClick()
            waitFor("Неверный email или пароль")
        }
    }

    @Test fun schemeFollowsDark() {
        val seen = mutableListOf<Color>()
        // Both themes compose inside one content block. take(2) keeps the first pass, because
        // recomposition may append more colors.
        Host.show { for (dark in listOf(true, false)) MoverTheme(dark) { seen += MaterialTheme.colorScheme.background } }
        compose.waitForIdle()
        assertEquals(listOf(MoverColors.bg, MoverColors.bgLight), seen.take(2))
    }
}

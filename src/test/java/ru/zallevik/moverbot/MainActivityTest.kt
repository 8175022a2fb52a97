package ru.zallevik.moverbot

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend

    @Before fun setUp() { backend = Host.startFresh() }
    @After fun tearDown() = backend.stop()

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
        assertTrue(ApiClient.get(Host.context).hasSession())
        // Started again: the kept session opens the main screen at once.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Сброс токена").performClick()
            waitFor("Войти")
        }
        assertFalse(ApiClient.get(Host.context).hasSession())
    }

    @Test fun blankFieldShowsItsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("demo@mover.local", "")
            waitFor("Введите email и пароль")
        }
    }
}

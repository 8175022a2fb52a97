/*
 * Runs the app under Robolectric and saves screenshots of what it draws. Host.start brings up the
 * Backend and the host setup before MainActivity launches, and the first shot is taken once
 * Compose is idle. Sign-in is then driven through the real login fields. The test waits for the
 * main screen and loaded portfolio data before taking the second shot.
 */
package ru.zallevik.moverbot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): the host's part, then MainActivity as the launcher starts it.
 * Writes what the screen shows to target/screen-start.png; with -Demail= and -Dpassword= it signs
 * in and writes target/screen-main.png as well.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val backend = Host.start()
        println("backend replacement on ${backend.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { shot(it.window.decorView, "start") }
            // Without the email property the test ends after the first screenshot. A missing
            // password is typed as empty text.
            val email = System.getProperty("email") ?: return
            compose.onNodeWithText("Email").performTextInput(email)
            compose.onNodeWithText("Пароль").performTextInput(System.getProperty("password").orEmpty())
            compose.onNodeWithText("Войти").performClick()
            // The first wait is for the main screen's button. The second is for the "Всего" cell,
            // which appears only once portfolio data has loaded. Each wait fails after 10 seconds.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Сброс токена").fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Всего").fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { shot(it.window.decorView, "main") }
        }
        backend.stop()
    }

    private fun shot(view: View, name: String) {
        // Native graphics mode is what makes view.draw produce real pixels here. The bitmap takes
        // the decor view's size, which comes from the configured w411dp-h891dp screen.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        // The path is relative to the working directory, and PNG compression ignores the quality
        // value.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}

/*
 * Starts the app and chooses between the login screen and the main screen by whether ApiClient
 * holds a session, keeping that choice in saveable Compose state. Push registration runs in two
 * places: at start when a session is already kept, and right after a successful login. Either way,
 * a signed-in device gets registered. On Android 13 and later, the notification permission is
 * asked for once per fresh start.
 */
package ru.zallevik.moverbot

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.ui.MainScreen
import ru.zallevik.moverbot.ui.login.LoginScreen
import ru.zallevik.moverbot.ui.theme.MoverTheme

/** Вход, пока сессии нет; дальше — главный экран с вкладками. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = ApiClient.get(this)
        if (api.hasSession()) PushRegistration.register(this)
        // Пуши продаж показываются только с разрешением (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The savedInstanceState == null check limits the request to a fresh start, so
            // rotating the screen does not ask again. The result callback is not overridden here,
            // so request code 0 carries no meaning.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            MoverTheme {
                // rememberSaveable keeps the flag across recreation, and its first value comes
                // from hasSession, so a kept session skips login. onNeedAuth only flips the flag
                // back, while onLogout calls api.logout before flipping it.
                var signedIn by rememberSaveable { mutableStateOf(api.hasSession()) }
                if (signedIn) {
                    MainScreen(
                        onNeedAuth = { signedIn = false },
                        onLogout = { api.logout(); signedIn = false },
                    )
                } else {
                    LoginScreen(onSuccess = { signedIn = true; PushRegistration.register(this) })
                }
            }
        }
    }
}

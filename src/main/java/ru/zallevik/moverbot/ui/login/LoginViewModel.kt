/*
 * Keeps login screen state in Compose-observed fields and runs the sign-in request on the view
 * model's scope, turning each result into a Russian error message or the success callback.
 */
package ru.zallevik.moverbot.ui.login

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.net.LoginResult

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ApiClient.get(app)
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun login(email: String, password: String, onSuccess: () -> Unit) {
        // Blank fields are rejected locally, before any network call, leaving loading unchanged.
        if (email.isBlank() || password.isBlank()) {
            error = "Введите email и пароль"; return
        }
        loading = true
        // Clearing the previous error keeps a stale message from showing while the new request
        // runs.
        error = null
        viewModelScope.launch {
            // Only the email is trimmed; the password is sent exactly as typed.
            when (val r = api.login(email.trim(), password)) {
                is LoginResult.Success -> { loading = false; onSuccess() }
                is LoginResult.BadCredentials -> { error = "Неверный email или пароль"; loading = false }
                is LoginResult.RateLimited -> { error = "Слишком много попыток. Подождите несколько минут."; loading = false }
                is LoginResult.Network -> { error = "Нет сети: ${r.message}"; loading = false }
            }
        }
    }
}

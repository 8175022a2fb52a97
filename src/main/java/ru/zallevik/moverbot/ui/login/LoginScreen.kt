/*
 * Shows the sign-in form and passes the typed email and password to LoginViewModel.login together
 * with onSuccess. The view model owns the error text and the loading flag, and the screen only
 * reflects them. The input uses plain remember, so typed text does not survive activity
 * recreation.
 */
package ru.zallevik.moverbot.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.zallevik.moverbot.ui.theme.MoverColors

/** Вход по email и паролю. */
@Composable
fun LoginScreen(onSuccess: () -> Unit, vm: LoginViewModel = viewModel()) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Mover", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // A message from the view model appears under the fields. The tests expect, for example, a
        // prompt when a field is empty and a message for a wrong password.
        vm.error?.let { Text(it, color = MoverColors.red, fontSize = 13.sp) }
        // The button is disabled while vm.loading is true, so a second tap cannot start another
        // login. onSuccess is handed to the view model rather than called here.
        Button(onClick = { vm.login(email, password, onSuccess) }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth()) {
            Text("Войти")
        }
    }
}

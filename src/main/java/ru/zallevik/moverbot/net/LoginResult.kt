/*
 * Outcomes of login: success, rejected credentials, rate limit, or network error text.
 */
package ru.zallevik.moverbot.net

sealed class LoginResult {
    object Success : LoginResult()
    object BadCredentials : LoginResult()
    object RateLimited : LoginResult()
    data class Network(val message: String) : LoginResult()
}

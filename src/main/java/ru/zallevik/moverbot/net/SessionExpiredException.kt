package ru.zallevik.moverbot.net

import java.io.IOException

/** Сессия умерла: редирект на логин, 401/403 или HTML вместо JSON. */
class SessionExpiredException : IOException("session_expired")

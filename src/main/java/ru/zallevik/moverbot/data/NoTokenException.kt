package ru.zallevik.moverbot.data

import java.io.IOException

/** Сигнал «токена нет». */
class NoTokenException : IOException("no_token")

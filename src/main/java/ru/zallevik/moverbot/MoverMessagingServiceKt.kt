package ru.zallevik.moverbot

/**
 * The same ID is used for ensureChannel and the builder, so the two must stay equal.
 */
const val PUSH_CHANNEL_ID = "moverbot_sales"

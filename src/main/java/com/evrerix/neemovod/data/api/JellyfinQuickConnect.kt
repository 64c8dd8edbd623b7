package com.evrerix.neemovod.data.api

/**
 * A QuickConnect request: the code is shown to the user, the secret is polled on serverUrl.
 */
data class JellyfinQuickConnect(
    val code: String,
    val secret: String,
    val serverUrl: String
)

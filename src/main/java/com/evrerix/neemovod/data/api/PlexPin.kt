package com.evrerix.neemovod.data.api

/**
 * A plex.tv device-link PIN: the code is shown to the user, the id is polled for the token.
 */
data class PlexPin(
    val id: Long,
    val code: String,
    val clientId: String,
    val authToken: String?
)

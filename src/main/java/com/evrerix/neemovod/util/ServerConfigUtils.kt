package com.evrerix.neemovod.util

/**
 * Where the app signs in to Jellyfin. The system property neemovod.jellyfin.url overrides the
 * default host.
 */
object ServerConfigUtils {
    fun getJellyfinServerUrl(): String =
        System.getProperty("neemovod.jellyfin.url") ?: "http://media-server.example:8096"
}

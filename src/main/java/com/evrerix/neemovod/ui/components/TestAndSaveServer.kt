/*
 * Runs a server test from form state and publishes progress and outcome through shared Compose
 * state; name and token are cleared only when the callback reports success.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.runtime.MutableState

import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.util.ServerConfigUtils

// Tests the entered server and clears the form fields when the test succeeds.
internal suspend fun testAndSaveServer(
    onTestAndSaveServer: suspend (ServerConfig) -> Boolean,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<Boolean?>,
    serverType: MutableState<ServerType>,
    serverName: MutableState<String>,
    token: MutableState<String>
) {
    isTesting.value = true
    // Null means no result yet, so no stale outcome shows while testing.
    testResult.value = null

    val type = serverType.value
    // Plex gets a fixed URL; other types use the configured Jellyfin URL.
    val url = if (type == ServerType.PLEX) "https://plex.tv" else ServerConfigUtils.getJellyfinServerUrl()

    val testServer = ServerConfig(
        "server_${System.currentTimeMillis()}",
        serverName.value,
        serverType.value,
        url,
        token.value
    )
    val success = onTestAndSaveServer(testServer)
    isTesting.value = false
    testResult.value = success
    // Server type is kept for the next entry.
    if (success) {
        serverName.value = ""
        token.value = ""
    }
}

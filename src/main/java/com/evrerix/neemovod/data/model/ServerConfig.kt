/*
 * Connection settings for one media server: its type, host URL and token.
 */
package com.evrerix.neemovod.data.model

data class ServerConfig(
    val id: String,
    val name: String,
    val serverType: ServerType,
    val hostUrl: String,
    val token: String,
    val isConnected: Boolean = false
)

/*
 * Describes one library on a media server, linked to that server by serverId.
 */
package com.evrerix.neemovod.data.model

data class MediaLibrary(
    val id: String,
    val title: String,
    val type: String,
    val serverId: String
)

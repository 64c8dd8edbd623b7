/*
 * Names the two kinds of media server the data model supports.
 */
package com.evrerix.neemovod.data.model

enum class ServerType {
    PLEX,
    JELLYFIN
}

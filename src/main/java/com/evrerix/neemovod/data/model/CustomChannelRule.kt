/*
 * Settings for one custom channel; the three optional String fields default to null and play order
 * defaults to SHUFFLE.
 */
package com.evrerix.neemovod.data.model

data class CustomChannelRule(
    val id: String,
    val number: Int,
    val name: String,
    val serverId: String,
    val libraryId: String? = null,
    val genreFilter: String? = null,
    val showId: String? = null,
    val playOrderMode: PlayOrderMode = PlayOrderMode.SHUFFLE
)

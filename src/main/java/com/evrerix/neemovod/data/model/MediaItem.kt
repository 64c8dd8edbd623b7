/*
 * Holds one playable title from a media server, with optional series, episode and artwork details.
 */
package com.evrerix.neemovod.data.model

/**
 * When no duration is given, durationMs falls back to 1,800,000 ms (30 × 60 × 1000).
 */
data class MediaItem(
    val id: String,
    val serverId: String,
    val serverType: ServerType,
    val title: String,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val summary: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val durationMs: Long = 30 * 60 * 1000L, // Default to 30 mins if missing
    val streamUrl: String,
    val year: Int? = null,
    val genres: List<String> = emptyList()
)

/*
 * Round-trips servers, channel rules and cached channels through ChannelRepository under
 * Robolectric, using the application context. Saves are checked as upserts keyed by id that keep
 * list order. Deletes remove entries by id. Optional and null fields must survive storage. The
 * cached-channel test builds a real schedule with ChannelEngine and checks which of its programs
 * come back and how the upcoming list is rebuilt from them.
 */
package com.evrerix.neemovod.data

import androidx.test.core.app.ApplicationProvider
import com.evrerix.neemovod.data.engine.ChannelEngine
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.data.storage.ChannelRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {
    private val repository = ChannelRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun serversAreUpsertedByIdAndDeleted() {
        val a = ServerConfig("a", "A", ServerType.PLEX, "http://a", "ta", isConnected = true)
        val b = ServerConfig("b", "B", ServerType.JELLYFIN, "http://b", "tb")
        repository.saveServer(a)
        repository.saveServer(b)
        // Saving an existing id replaces that entry in place: A2 keeps A's first position ahead of
        // B.
        repository.saveServer(a.copy(name = "A2"))
        assertEquals(listOf(a.copy(name = "A2"), b), repository.getServers())
        repository.deleteServer("a")
        assertEquals(listOf(b), repository.getServers())
    }

    @Test
    fun rulesKeepTheirOptionalFields() {
        val full = CustomChannelRule("r1", 101, "Comedy", "a", "lib", "Comedy", "Show", PlayOrderMode.SERIES_BINGE)
        val bare = CustomChannelRule("r2", 102, "All", "a")
        repository.saveChannelRule(full)
        repository.saveChannelRule(bare)
        // The full rule with every optional field, and the bare one with only the required ones,
        // come back equal and in save order.
        assertEquals(listOf(full, bare), repository.getChannelRules())
        repository.deleteChannelRule("r1")
        assertEquals(listOf(bare), repository.getChannelRules())
    }

    @Test
    fun cachedChannelsComeBackWithTheirFirstFifteenPrograms() {
        // Three 20-minute movies, plus an episode built without an explicit duration.
        val items = (1..3).map {
            MediaItem("m$it", "a", ServerType.PLEX, "Movie $it", year = 2000 + it, genres = listOf("Drama"),
                durationMs = 20 * 60_000L, streamUrl = "http://a/$it")
        } + MediaItem("e1", "a", ServerType.PLEX, "Pilot", seriesName = "Show", seasonNumber = 1, episodeNumber = 1, streamUrl = "http://a/e1")
        // No clock is passed here, so the schedule is built for the current time.
        val channel = ChannelEngine().generateChannel(CustomChannelRule("r1", 101, "Movies", "a"), items, ServerType.PLEX)
        repository.saveCachedChannels(listOf(channel))

        val cached = repository.getCachedChannels().single()
        // Only the first 15 guide programs are kept in the cache.
        assertEquals(channel.allPrograms.take(15), cached.allPrograms)
        assertEquals(channel.currentProgram, cached.currentProgram)
        // The cache starts an hour back: what is upcoming follows the current program, not what has aired.
        assertEquals(cached.currentProgram!!.endTimeMs, cached.upcomingPrograms.first().startTimeMs)
        // The upcoming list runs through to the last cached program.
        assertEquals(cached.allPrograms.last(), cached.upcomingPrograms.last())
        val movie = cached.allPrograms.first { it.mediaItem.id == "m1" }.mediaItem
        // Fields that were null on the movie must come back null, not as empty values.
        assertNull(movie.seriesName)
        assertNull(movie.seasonNumber)
        assertNull(movie.posterUrl)
    }
}

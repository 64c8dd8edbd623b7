/*
 * Exercises PlexClient and JellyfinClient against the StubServers rule, inside runBlocking. Plex
 * is walked through requesting a PIN, polling it, discovering servers, reading libraries and
 * filtering items. Jellyfin is walked through QuickConnect, token checks and item queries. Failing
 * tokens, an unreachable plex.tv and an untrusted certificate must yield null, false or an empty
 * list rather than an exception. One test changes JVM proxy and trust-store properties, so clients
 * built after that point see the changed settings.
 */
package com.evrerix.neemovod.data

import com.evrerix.neemovod.data.api.JellyfinClient
import com.evrerix.neemovod.data.api.PlexClient
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import stubs.StubServers

// The clients against the stand-ins in stubs/, which serve stubs/library.json.
class MediaClientsTest {
    @get:Rule
    val stubs = StubServers()

    // Built after the rule has pointed this JVM at the stand-ins and their certificate.
    private val plex by lazy { PlexClient() }
    /**
     * Unlike plex, this is built when the test instance is created.
     */
    private val jellyfin = JellyfinClient()
    private val accountToken = "plex-account-token-7f3c"

    /**
     * The trailing slash on the host checks that the client joins paths without doubling it, as
     * the stream URL assertion later expects.
     */
    private fun plexServer(token: String = "pms-access-token-4b21") =
        ServerConfig("pms", "PMS", ServerType.PLEX, stubs.plexServer.url + "/", token)

    @Test
    fun plexPinIsLinkedThenServersAreDiscovered() = runBlocking {
        val pin = plex.requestPin("client-1")!!
        assertEquals(4, pin.code.length)
        // plex.tv answers "authToken": null until the PIN is linked.
        assertNull(plex.pollPinStatus(pin.id, "client-1"))
        // The stub answers the link call with HTTP 204, and polling then returns the account
        // token.
        assertEquals(204, stubs.plexTv.link(pin.code))
        val token = plex.pollPinStatus(pin.id, "client-1")!!
        assertEquals(accountToken, token)

        // Discovery with the account token yields the server together with its own access token.
        val server = plex.fetchPlexServers(token, "client-1").single()
        assertEquals("pms-living-room-01", server.id)
        assertEquals(ServerType.PLEX, server.serverType)
        assertEquals(stubs.plexServer.url, server.hostUrl)
        assertEquals("pms-access-token-4b21", server.token)
        // A rejected account token gives an empty list rather than an exception.
        assertTrue(plex.fetchPlexServers("wrong", "client-1").isEmpty())
    }

    @Test
    fun plexFailuresGiveNullOrFalse() = runBlocking {
        // testConnection accepts plex.tv itself with the account token and rejects a wrong one.
        assertTrue(plex.testConnection(ServerConfig("t", "tv", ServerType.PLEX, "https://plex.tv", accountToken)))
        assertFalse(plex.testConnection(ServerConfig("t", "tv", ServerType.PLEX, "https://plex.tv", "wrong")))
        assertFalse(plex.testConnection(plexServer("wrong")))
        assertTrue(plex.fetchLibraries(plexServer("wrong")).isEmpty())
        // Proxy port 1 leaves plex.tv out of reach. A new PlexClient is built after the property
        // change.
        System.setProperty("https.proxyPort", "1")
        // plex.tv out of reach: no PIN, and no exception for the caller.
        assertNull(PlexClient().requestPin("client-1"))
        // This restores the stub's proxy port, so the next failure can come only from the
        // certificate.
        System.setProperty("https.proxyPort", stubs.plexTv.proxyPort.toString())
        // A plex.tv whose certificate this machine doesn't trust is not spoken to.
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        assertNull(PlexClient().requestPin("client-1"))
    }

    @Test
    fun plexLibrariesAndItemsAreParsedAndFiltered() = runBlocking {
        // Libraries come back in the server's order.
        assertEquals(listOf("Movies", "TV Shows", "Documentaries"), plex.fetchLibraries(plexServer()).map { it.title })
        val all = plex.fetchMediaItems(plexServer())
        assertEquals(10, all.size)
        val pressure = all.single { it.id == "2102" }
        assertEquals("Deep Station", pressure.seriesName)
        assertEquals(1, pressure.seasonNumber)
        assertEquals(2, pressure.episodeNumber)
        // The duration is reported in milliseconds: 51 minutes is 3,060,000 ms.
        assertEquals(51 * 60_000L, pressure.durationMs)
        assertEquals(listOf("Sci-Fi", "Drama"), pressure.genres)
        assertTrue(pressure.streamUrl.startsWith(stubs.plexServer.url + "/library/parts/2102/"))
        assertNull(all.single { it.id == "1001" }.seriesName)

        // Library "2" holds five items.
        assertEquals(setOf("2001", "2002", "2003", "2101", "2102"), plex.fetchMediaItems(plexServer(), "2").map { it.id }.toSet())
        // The genre filter "comedy" narrows those five to three items.
        assertEquals(setOf("2001", "2002", "2003"), plex.fetchMediaItems(plexServer(), "2", "comedy").map { it.id }.toSet())
        // An unknown library gives nothing, so every library is asked instead.
        assertEquals(10, plex.fetchMediaItems(plexServer(), "99").size)
    }

    @Test
    fun jellyfinQuickConnectAuthorizesAndTheTokenReadsTheLibrary() = runBlocking {
        val qc = jellyfin.initiateQuickConnect(stubs.jellyfin.url)!!
        assertEquals(stubs.jellyfin.url, qc.serverUrl)
        assertEquals(6, qc.code.length)
        // Polling before the code is authorized returns null instead of a token.
        assertNull(jellyfin.pollQuickConnect(qc.serverUrl, qc.secret))
        assertEquals(204, stubs.jellyfin.authorize(qc.code))
        val token = jellyfin.pollQuickConnect(qc.serverUrl, qc.secret)!!

        val server = ServerConfig("jf", "JF", ServerType.JELLYFIN, qc.serverUrl, token)
        assertTrue(jellyfin.testConnection(server))
        assertFalse(jellyfin.testConnection(server.copy(token = "wrong")))
        // A wrong Jellyfin token gives an empty item list rather than an exception.
        assertTrue(jellyfin.fetchMediaItems(server.copy(token = "wrong")).isEmpty())

        assertEquals(listOf("Movies", "TV Shows", "Documentaries"), jellyfin.fetchLibraries(server).map { it.title })
        assertEquals(10, jellyfin.fetchMediaItems(server).size)
        // Filtering by library "2" and Sci-Fi returns the two Deep Station episodes, Descent then
        // Pressure.
        val sciFiShows = jellyfin.fetchMediaItems(server, parentId = "2", genreFilter = "Sci-Fi")
        assertEquals(listOf("Descent", "Pressure"), sciFiShows.map { it.title })
        val descent = sciFiShows.first()
        assertEquals("Deep Station", descent.seriesName)
        assertEquals(48 * 60_000L, descent.durationMs)
        assertEquals(2020, descent.year)
        // The stream URL is an HLS path on the server, carrying the token as api_key and
        // requesting h264 video with aac audio.
        assertEquals("${stubs.jellyfin.url}/Videos/2101/stream.m3u8?api_key=$token&VideoCodec=h264&AudioCodec=aac", descent.streamUrl)
    }
}

/*
 * Connects the app to Plex: it pairs a device through a PIN on plex.tv, polls that PIN until an
 * account token appears, and turns the account's resources into ServerConfig entries. A chosen
 * ServerConfig is then used to check the server, list its library sections and read their media
 * into MediaItem objects. The usual order is requestPin, then pollPinStatus with the returned id
 * and the same clientId, then fetchPlexServers with the token, then the per-server calls. Every
 * network call runs on Dispatchers.IO and shares the one OkHttpClient built when the class is
 * created.
 */
package com.evrerix.neemovod.data.api

import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.MediaLibrary
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from the shared HTTP client, an instance keeps no state between calls, so calls for
 * different servers can be mixed freely.
 */
class PlexClient {
    companion object {
        /**
         * Sent by the per-server calls (identity, sections, items); the plex.tv calls send the
         * clientId the caller passes instead.
         */
        private const val clientIdentifier = "evrerix_vod_app_01"
    }

    /**
     * Built once at construction, so every request reuses the same connection pool and the 12 s
     * connect and 18 s read timeouts.
     */
    private val okHttpClient: OkHttpClient = createOkHttpClient()

    /**
     * If any step of the TLS setup throws, the catch returns a plain client with the same
     * timeouts, so construction itself never fails here.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return try {
            // The platform's trusted certificates check each server; the hostname is checked too.
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers
            // No key managers are passed to init, so no client certificate is offered during the
            // handshake.
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            // OkHttp's own default TLS settings apply in this branch.
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .build()
        }
    }

    // Request device pairing PIN
    suspend fun requestPin(clientId: String): PlexPin? = withContext(Dispatchers.IO) {
        // Any failure, including a network error, a missing body or a reply without "id" or
        // "code", ends in the catch and yields null.
        try {
            val url = "https://plex.tv/api/v2/pins?strong=true"
            // OkHttp's post needs a RequestBody, so an empty form body is sent.
            val requestBody = "".toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-Plex-Client-Identifier", clientId)
                .header("X-Plex-Product", "Evrerix VOD")
                .header("X-Plex-Version", "1.0.0")
                .header("X-Plex-Device", "Android")
                .post(requestBody)
                .build()
            val response = okHttpClient.newCall(request).execute()
            // The status code is not checked; an error reply without "id" makes getLong throw, and
            // an empty body makes JSONObject throw, both caught below.
            val bodyString = response.body?.string() ?: ""
            val jsonObject = JSONObject(bodyString)
            // authToken starts as null; the caller gets it later through pollPinStatus with this
            // id and clientId.
            return@withContext PlexPin(
                id = jsonObject.getLong("id"),
                code = jsonObject.getString("code"),
                clientId = clientId,
                authToken = null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext null
        }
    }

    // Poll for auth token
    suspend fun pollPinStatus(pinId: Long, clientId: String): String? = withContext(Dispatchers.IO) {
        // There is no try here, so network errors and malformed JSON reach the caller as
        // exceptions.
        val url = "https://plex.tv/api/v2/pins/$pinId"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Plex-Client-Identifier", clientId)
            .build()
        val response = okHttpClient.newCall(request).execute()
        // A failed status gives null after the response is closed, the same result as a PIN that
        // is not yet authorized.
        if (!response.isSuccessful) return@withContext null.also { response.close() }
        
        val bodyString = response.body?.string() ?: ""
        val jsonObject = JSONObject(bodyString)
        // A JSON null comes back from optString as the text "null", so both that and an empty
        // string map to null, e.g. {"authToken":null} gives null and the caller should poll again.
        return@withContext jsonObject.optString("authToken", null).takeIf { it?.isNotEmpty() == true && it != "null" }
    }

    // Get Servers
    suspend fun fetchPlexServers(authToken: String, clientId: String): List<ServerConfig> = withContext(Dispatchers.IO) {
        val url = "https://plex.tv/api/v2/resources?includeHttps=1&includeRelay=1"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Plex-Token", authToken)
            .header("X-Plex-Client-Identifier", clientId)
            .header("X-Plex-Product", "Evrerix VOD")
            .build()
        // As in pollPinStatus, exceptions propagate; only a failed status is turned into an empty
        // list.
        val response = okHttpClient.newCall(request).execute()
        val configs = mutableListOf<ServerConfig>()
        if (!response.isSuccessful) return@withContext configs.also { response.close() }

        val bodyString = response.body?.string() ?: ""
        // The body must be a JSON array; any other shape throws a JSONException to the caller.
        val jsonArray = JSONArray(bodyString)
        for (i in 0 until jsonArray.length()) {
            val resource = jsonArray.getJSONObject(i)
            val provides = resource.optString("provides", "")
            // A substring test, so "server,player" is kept while "player" alone is skipped.
            if (provides.contains("server")) {
                val connections = resource.optJSONArray("connections")
                if (connections != null) {
                    // The first local https URI ends the search; otherwise only the first URI seen
                    // is kept, with a later https one replacing it only while nothing is chosen,
                    // e.g. [http local, https remote] keeps the http one.
                    var bestUrl = ""
                    // Try to find local HTTPS connection, or public, or relay
                    for (j in 0 until connections.length()) {
                        val conn = connections.getJSONObject(j)
                        val connUrl = conn.optString("uri", "")
                        val isLocal = conn.optBoolean("local", false)
                        if (connUrl.isNotEmpty()) {
                            if (connUrl.startsWith("https://") && isLocal) {
                                bestUrl = connUrl
                                break
                            } else if (connUrl.startsWith("https://") && bestUrl.isEmpty()) {
                                bestUrl = connUrl
                            } else if (bestUrl.isEmpty()) {
                                bestUrl = connUrl
                            }
                        }
                    }
                    // Resources without any non-empty URI produce no ServerConfig.
                    if (bestUrl.isNotEmpty()) {
                        // The id falls back to the chosen URL and the token to the account token
                        // when the resource lacks them.
                        configs.add(ServerConfig(
                            id = resource.optString("clientIdentifier", bestUrl),
                            name = resource.optString("name", "Plex Server"),
                            serverType = ServerType.PLEX,
                            hostUrl = bestUrl,
                            token = resource.optString("accessToken", authToken)
                        ))
                    }
                }
            }
        }
        return@withContext configs
    }

    // Test Connection
    suspend fun testConnection(config: ServerConfig): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = "${cleanUrl(config.hostUrl)}/identity?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-Plex-Token", config.token)
                .header("X-Plex-Client-Identifier", clientIdentifier)
                .build()
            val response = okHttpClient.newCall(request).execute()
            // Only the status counts; the body is never read, and use closes the response before
            // returning.
            response.use { return@withContext it.isSuccessful }
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }

    // Fetch Libraries
    suspend fun fetchLibraries(config: ServerConfig): List<MediaLibrary> = withContext(Dispatchers.IO) {
        // Filled in place, so if parsing throws partway the sections added before the error are
        // still returned.
        val libraries = mutableListOf<MediaLibrary>()
        try {
            val baseUrl = cleanUrl(config.hostUrl)
            val url = "$baseUrl/library/sections?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-Plex-Token", config.token)
                .header("X-Plex-Client-Identifier", clientIdentifier)
                .build()
            val response = okHttpClient.newCall(request).execute()
            response.use {
                // Returning inside use still closes the response.
                if (!response.isSuccessful) return@withContext libraries
                
                val bodyString = response.body?.string() ?: ""
                val container = JSONObject(bodyString).optJSONObject("MediaContainer")
                // A reply without MediaContainer or Directory gives an empty list rather than an
                // error.
                val directories = container?.optJSONArray("Directory") ?: return@withContext libraries
                
                for (i in 0 until directories.length()) {
                    val dir = directories.getJSONObject(i)
                    // The section "key" becomes the library id that fetchMediaItemsInternal puts
                    // into /library/sections/{id} URLs.
                    val id = dir.optString("key")
                    val name = dir.optString("title")
                    val type = dir.optString("type")
                    libraries.add(MediaLibrary(id, name, type, config.id))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext libraries
    }

    // Fetch Media Leaves (Episodes/Movies)
    suspend fun fetchMediaItems(config: ServerConfig, libraryId: String? = null, genreFilter: String? = null): List<MediaItem> = withContext(Dispatchers.IO) {
        // When a given library yields nothing, every section is read instead, so the result can
        // hold items from other libraries; genreFilter applies in both passes.
        var items = fetchMediaItemsInternal(config, libraryId, genreFilter)
        if (items.isEmpty() && libraryId != null) {
            items = fetchMediaItemsInternal(config, libraryId = null, genreFilter = genreFilter)
        }
        return@withContext items
    }

    private suspend fun fetchMediaItemsInternal(config: ServerConfig, libraryId: String? = null, genreFilter: String? = null): List<MediaItem> = withContext(Dispatchers.IO) {
        val items = mutableListOf<MediaItem>()
        try {
            val baseUrl = cleanUrl(config.hostUrl)
            val sectionIds = mutableListOf<String>()
            if (libraryId != null) {
                sectionIds.add(libraryId)
            } else {
                // fetchLibraries swallows its own errors, so a failure there gives no sections and
                // therefore an empty result.
                fetchLibraries(config).forEach { sectionIds.add(it.id) }
            }

            // A section that fails is skipped; the others are still read.
            for (secId in sectionIds) runCatching {
                // Try both allLeaves and all
                val endpoints = listOf(
                    "$baseUrl/library/sections/$secId/allLeaves?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier",
                    "$baseUrl/library/sections/$secId/all?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier"
                )
                // Both endpoints are always requested; items from allLeaves are added first, and
                // the id check further down drops any repeats from the second request.
                for (endpoint in endpoints) {
                    val request = Request.Builder()
                        .url(endpoint)
                        .header("Accept", "application/json")
                        .header("X-Plex-Token", config.token)
                        .header("X-Plex-Client-Identifier", clientIdentifier)
                        .build()
                    val response = okHttpClient.newCall(request).execute()
                    response.use {
                        // return@use leaves only this endpoint's block, so a failed request moves
                        // on to the next endpoint.
                        if (!response.isSuccessful) return@use
                        
                        val bodyString = response.body?.string() ?: ""
                        val container = JSONObject(bodyString).optJSONObject("MediaContainer")
                        val metadata = container?.optJSONArray("Metadata") ?: return@use
                        
                        for (i in 0 until metadata.length()) {
                            val leaf = metadata.getJSONObject(i)
                            val id = leaf.optString("ratingKey")
                            val title = leaf.optString("title")
                            // An empty or missing grandparentTitle becomes null.
                            val seriesTitle = leaf.optString("grandparentTitle", "").takeIf { it.isNotEmpty() }
                            // -1 marks a missing index and becomes null; a real value of -1 would
                            // also read as missing.
                            val season = leaf.optInt("parentIndex", -1).takeIf { it != -1 }
                            val episode = leaf.optInt("index", -1).takeIf { it != -1 }
                            val summary = leaf.optString("summary", "")
                            // When the server gives no duration, 1800000 ms (30 minutes) is used.
                            val duration = leaf.optLong("duration", 1800000L)
                            val year = leaf.optInt("year", -1).takeIf { it != -1 }
                            
                            val genresList = mutableListOf<String>()
                            val genresArray = leaf.optJSONArray("Genre")
                            if (genresArray != null) {
                                for (g in 0 until genresArray.length()) {
                                    val tag = genresArray.getJSONObject(g).optString("tag", "")
                                    if (tag.isNotEmpty()) {
                                        genresList.add(tag)
                                    }
                                }
                            }
                            
                            // The filter needs a case-insensitive exact tag match, so items with
                            // no Genre array are always dropped while a filter is set.
                            if (genreFilter != null && !genresList.any { it.equals(genreFilter, ignoreCase = true) }) {
                                continue
                            }
                            // The item's own image wins; the grandparent image is used only when
                            // the item has none.
                            val thumb = leaf.optString("thumb", leaf.optString("grandparentThumb", ""))
                            val art = leaf.optString("art", leaf.optString("grandparentArt", ""))
                            
                            // Image paths from the server are relative, so they are joined to the
                            // base URL and given the token and client id.
                            val thumbUrl = if (thumb.isNotEmpty()) "$baseUrl$thumb?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier" else null
                            val artUrl = if (art.isNotEmpty()) "$baseUrl$art?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier" else null

                            // Extract Media part key
                            val mediaArray = leaf.optJSONArray("Media")
                            // Only the first Media entry and its first Part are used for playback.
                            var streamUrl = ""
                            if (mediaArray != null && mediaArray.length() > 0) {
                                val partArray = mediaArray.getJSONObject(0).optJSONArray("Part")
                                if (partArray != null && partArray.length() > 0) {
                                    val partKey = partArray.getJSONObject(0).optString("key")
                                    if (partKey.isNotEmpty()) {
                                        streamUrl = "$baseUrl$partKey?X-Plex-Token=${config.token}&X-Plex-Client-Identifier=$clientIdentifier"
                                    }
                                }
                            }

                            // Items with no playable part are skipped, and across both endpoints
                            // and all sections the first item seen for an id is kept.
                            if (streamUrl.isNotEmpty() && items.none { it.id == id }) {
                                items.add(MediaItem(
                                    id = id,
                                    serverId = config.id,
                                    serverType = ServerType.PLEX,
                                    title = title,
                                    seriesName = seriesTitle,
                                    seasonNumber = season,
                                    episodeNumber = episode,
                                    summary = summary,
                                    posterUrl = thumbUrl,
                                    backdropUrl = artUrl,
                                    durationMs = duration,
                                    streamUrl = streamUrl,
                                    year = year,
                                    genres = genresList
                                ))
                            }
                        }
                    }
                }
            }.onFailure { it.printStackTrace() }
        } catch (e: Exception) {
            // Catches errors outside the per-section loop, such as a failure before it starts;
            // items gathered so far are still returned.
            e.printStackTrace()
        }
        return@withContext items
    }

    private fun cleanUrl(url: String): String = url.trim().trimEnd('/')
}

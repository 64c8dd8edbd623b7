/*
 * Talks to a Jellyfin-style media server over HTTP through one shared OkHttp client. It signs in
 * with the Quick Connect flow, checks a stored token, lists top-level libraries and turns library
 * items into MediaItem records with image and stream URLs. Quick Connect runs in order:
 * initiateQuickConnect gets a code and secret from the first host that answers, and
 * pollQuickConnect checks whether the secret was approved. When the poll carries no token,
 * authenticateWithQuickConnectSecret trades the secret for one. Each public call runs its blocking
 * request on Dispatchers.IO, cleans the host URL with cleanUrl, and catches exceptions, reporting
 * failure as null, false or a list instead of throwing.
 */
package com.evrerix.neemovod.data.api

import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.MediaLibrary
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import java.net.URLEncoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Holds no per-server state: the host URL, or a ServerConfig with its token, comes in with each
 * call, so one instance can be used for several servers.
 */
class JellyfinClient {

    /**
     * Sent as X-Emby-Authorization on the Quick Connect requests, which have no token yet; the
     * other calls authenticate with X-Emby-Token instead.
     */
    private val authHeader = "MediaBrowser Client=\"Jellyfin Android\", Device=\"Android\", DeviceId=\"evrerix_vod_app_01\", Version=\"10.11.11\""

    /**
     * Built once per instance and shared by every request, so its timeouts and connection pool
     * apply to all calls.
     */
    private val okHttpClient = createOkHttpClient()

    private fun createOkHttpClient(): OkHttpClient {
        return try {
            // The platform's trusted certificates check each server; the hostname is checked too.
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers
            // The context gets the platform trust managers and no key managers, so the server
            // certificate is checked but the app presents no client certificate.
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())
            val sslSocketFactory = sslContext.socketFactory

            // OkHttp needs the X509TrustManager alongside the socket factory, hence the cast of
            // the first trust manager; a failing cast falls into the catch below. Connect timeout
            // is 12 s, read timeout 18 s.
            OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            // Same timeouts, but OkHttp's own default TLS setup, used when building the custom one
            // throws.
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Returns the code and secret from the first host that answers with both, together with that
     * host, so later polling can reach the same server; null when every host fails.
     */
    suspend fun initiateQuickConnect(hostUrl: String): JellyfinQuickConnect? = withContext(Dispatchers.IO) {
        // Try the provided URL first, then the fallback hosts
        val candidateHosts = listOf(
            cleanUrl(hostUrl),
            "http://media-server.example:8096",
            "http://203.0.113.10:8096"
        ).distinct()

        // distinct() drops repeats, so if the cleaned URL equals a fallback host it is tried only
        // once.
        for (targetHost in candidateHosts) {
            try {
                val url = "$targetHost/QuickConnect/Initiate"
                // OkHttp requires a body for POST, so an empty one with no media type is sent.
                val requestBody = RequestBody.create(null, "")
                
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .header("X-Emby-Authorization", authHeader)
                    .header("Accept", "application/json")
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    // An empty body is skipped rather than parsed, since JSONObject would throw on
                    // it.
                    if (response.isSuccessful && bodyString.isNotEmpty()) {
                        val json = JSONObject(bodyString)
                        // The capitalised key is read first and the lower-case key is only its
                        // default; a reply with neither yields an empty string and this host is
                        // passed over.
                        val code = json.optString("Code", json.optString("code", ""))
                        val secret = json.optString("Secret", json.optString("secret", ""))
                        if (code.isNotEmpty() && secret.isNotEmpty()) {
                            return@withContext JellyfinQuickConnect(code, secret, targetHost)
                        }
                    }
                }
            } catch (e: Exception) {
                // A network or parse error on one host is logged and the loop moves on to the next
                // candidate.
                e.printStackTrace()
            }
        }
        return@withContext null
    }

    /**
     * Returns a token only once the server reports Authenticated; an unapproved secret, an error
     * status or an exception all give null.
     */
    suspend fun pollQuickConnect(hostUrl: String, secret: String): String? = withContext(Dispatchers.IO) {
        try {
            val url = "${cleanUrl(hostUrl)}/QuickConnect/Connect?Secret=$secret"
            val request = Request.Builder()
                .url(url)
                .header("X-Emby-Authorization", authHeader)
                .header("Accept", "application/json")
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                if (response.isSuccessful && bodyString.isNotEmpty()) {
                    val json = JSONObject(bodyString)
                    val isAuthenticated = json.optBoolean("Authenticated", json.optBoolean("authenticated", false))
                    val authenticationToken = json.optString("AuthenticationToken", json.optString("authenticationToken", ""))
                    
                    if (isAuthenticated) {
                        // A literal "null" text value is treated as a missing token, which sends
                        // the flow to the secret exchange.
                        if (authenticationToken.isNotEmpty() && authenticationToken != "null") {
                            return@withContext authenticationToken
                        } else {
                            // No token in the poll response: exchange the secret via AuthenticateWithQuickConnect
                            return@withContext authenticateWithQuickConnectSecret(hostUrl, secret).takeIf { !it.isNullOrEmpty() }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext null
    }

    /**
     * Posts the secret as a JSON body and returns AccessToken from the reply, or null on a non-2xx
     * status, an empty token or an exception.
     */
    private suspend fun authenticateWithQuickConnectSecret(hostUrl: String, secret: String): String? = withContext(Dispatchers.IO) {
        try {
            val url = "${cleanUrl(hostUrl)}/Users/AuthenticateWithQuickConnect"
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = JSONObject().apply { put("Secret", secret) }.toString()
            val requestBody = RequestBody.create(mediaType, body)

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("X-Emby-Authorization", authHeader)
                .header("Accept", "application/json")
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The body is read only after a 2xx status; an empty or non-JSON body makes
                    // JSONObject throw, which the catch turns into null.
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val accessToken = json.optString("AccessToken", json.optString("accessToken", ""))
                    if (accessToken.isNotEmpty()) return@withContext accessToken
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext null
    }

    /**
     * True only for a 2xx reply from System/Info sent with the stored token; a refused connection,
     * timeout or malformed URL gives false.
     */
    suspend fun testConnection(config: ServerConfig): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = "${cleanUrl(config.hostUrl)}/System/Info"
            val request = Request.Builder()
                .url(url)
                .header("X-Emby-Token", config.token)
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                return@withContext response.isSuccessful
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }

    /**
     * The narrower query for collection folders and user views runs first; the plain top-level
     * query is used only when the first fails, throws or returns no items.
     */
    suspend fun fetchLibraries(config: ServerConfig): List<MediaLibrary> = withContext(Dispatchers.IO) {
        val libraries = mutableListOf<MediaLibrary>()
        val endpoints = listOf(
            "${cleanUrl(config.hostUrl)}/Items?IncludeItemTypes=CollectionFolder,UserView&Recursive=false",
            "${cleanUrl(config.hostUrl)}/Items?Recursive=false"
        )

        for (endpoint in endpoints) {
            try {
                val request = Request.Builder()
                    .url(endpoint)
                    .header("X-Emby-Token", config.token)
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyString = response.body?.string() ?: ""
                        val json = JSONObject(bodyString)
                        val itemsArray = json.optJSONArray("Items")
                        if (itemsArray != null && itemsArray.length() > 0) {
                            for (i in 0 until itemsArray.length()) {
                                val item = itemsArray.getJSONObject(i)
                                val id = item.optString("Id")
                                val name = item.optString("Name")
                                // CollectionType is preferred; an item without it falls back to
                                // its Type, and to an empty string when both are absent.
                                val collectionType = item.optString("CollectionType", item.optString("Type"))
                                // Skips an item whose Id is already listed, so an Id repeated in
                                // one response adds a single library.
                                if (libraries.none { it.id == id }) {
                                    libraries.add(
                                        MediaLibrary(
                                            id = id,
                                            title = name,
                                            type = collectionType,
                                            serverId = config.id
                                        )
                                    )
                                }
                            }
                            // Returning here keeps the second endpoint from running once the first
                            // has produced libraries.
                            if (libraries.isNotEmpty()) {
                                return@withContext libraries
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached only when no endpoint produced a library, so the list returned is empty.
        return@withContext libraries
    }

    /**
     * Sends one recursive query for movies and episodes, optionally narrowed to a parent folder
     * and a genre, and maps every returned item in order.
     */
    suspend fun fetchMediaItems(config: ServerConfig, parentId: String? = null, genreFilter: String? = null): List<MediaItem> = withContext(Dispatchers.IO) {
        val items = mutableListOf<MediaItem>()
        try {
            val baseUrl = cleanUrl(config.hostUrl)
            var endpoint = "$baseUrl/Items?Recursive=true&IncludeItemTypes=Movie,Episode&Fields=Overview,RunTimeTicks,SeriesName,ParentIndexNumber,IndexNumber,ProductionYear,Genres"
            if (!parentId.isNullOrEmpty()) {
                endpoint += "&ParentId=$parentId"
            }
            if (!genreFilter.isNullOrEmpty()) {
                // The genre is URL-encoded so spaces and ampersands survive in the query, e.g.
                // "Sci-Fi & Fantasy" becomes "Sci-Fi+%26+Fantasy".
                endpoint += "&Genres=${URLEncoder.encode(genreFilter, "UTF-8")}"
            }

            val request = Request.Builder()
                .url(endpoint)
                .header("X-Emby-Token", config.token)
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    // A reply without an Items array returns the still-empty list straight away.
                    val itemsArray = json.optJSONArray("Items") ?: return@withContext items

                    for (i in 0 until itemsArray.length()) {
                        val item = itemsArray.getJSONObject(i)
                        val id = item.optString("Id")
                        val name = item.optString("Name")
                        
                        // Grouping info for TV series
                        val seriesName = item.optString("SeriesName", "").takeIf { it.isNotEmpty() }
                        // -1 stands for a missing number and becomes null, so a season or episode
                        // number stored as -1 also maps to null.
                        val seasonNumber = item.optInt("ParentIndexNumber", -1).takeIf { it != -1 }
                        val episodeNumber = item.optInt("IndexNumber", -1).takeIf { it != -1 }
                        
                        val overview = item.optString("Overview", "")
                        // For example, 72,000,000,000 ticks / 10,000 gives 7,200,000 ms, two
                        // hours; zero or a missing value gives 1,800,000 ms.
                        val runtimeTicks = item.optLong("RunTimeTicks", 0L)
                        // Ticks are 100 ns units; fall back to 30 minutes when unknown
                        val durationMs = if (runtimeTicks > 0) runtimeTicks / 10000L else 1800000L
                        val year = item.optInt("ProductionYear", -1).takeIf { it != -1 }
                        
                        val genresList = mutableListOf<String>()
                        val genresArray = item.optJSONArray("Genres")
                        if (genresArray != null) {
                            for (g in 0 until genresArray.length()) {
                                val genre = genresArray.getString(g)
                                // Empty genre names are left out of the list.
                                if (genre.isNotEmpty()) genresList.add(genre)
                            }
                        }

                        // Jellyfin thumbnail and backdrop api_key endpoints
                        val thumbnailUrl = "$baseUrl/Items/$id/Images/Primary?api_key=${config.token}"
                        // Image and stream URLs carry the token as api_key in the query, so they
                        // can be fetched without extra headers.
                        val backdropUrl = "$baseUrl/Items/$id/Images/Backdrop?api_key=${config.token}"
                        
                        // Streaming playback for Jellyfin/Emby HLS transcoding
                        val streamUrl = "$baseUrl/Videos/$id/stream.m3u8?api_key=${config.token}&VideoCodec=h264&AudioCodec=aac"
                        
                        // Every item is tagged ServerType.JELLYFIN and carries config.id as its
                        // server id; its stream URL requests HLS with H.264 video and AAC audio.
                        items.add(
                            MediaItem(
                                id = id,
                                serverId = config.id,
                                serverType = ServerType.JELLYFIN,
                                title = name,
                                seriesName = seriesName,
                                seasonNumber = seasonNumber,
                                episodeNumber = episodeNumber,
                                summary = overview,
                                posterUrl = thumbnailUrl,
                                backdropUrl = backdropUrl,
                                durationMs = durationMs,
                                streamUrl = streamUrl,
                                year = year,
                                genres = genresList
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // An error partway through the loop keeps the items mapped before it, so a partial
            // list can be returned.
            e.printStackTrace()
        }
        return@withContext items
    }

    private fun cleanUrl(url: String): String {
        return url.trim().trimEnd('/')
    }
}

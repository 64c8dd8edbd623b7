/*
 * Stores three kinds of app data as JSON strings in one private SharedPreferences file: server
 * configurations, custom channel rules, and a cached channel schedule. Servers and rules share a
 * read-modify-write cycle: the getter parses the whole stored array, save and delete edit that
 * list in memory by id, and a private writer serializes the full list back under the same key. The
 * schedule cache is written all at once, and when it is read back each channel's current and
 * upcoming programs are worked out again from the clock. Every method catches any Throwable and
 * prints it, so failures show up as empty or partial results or skipped writes rather than
 * exceptions.
 */
package com.evrerix.neemovod.data.storage

import android.content.Context
import android.content.SharedPreferences
import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import org.json.JSONArray
import org.json.JSONObject

class ChannelRepository(context: Context) {
    /**
     * Every key used below (servers_json, channel_rules_json, cached_channels_json) lives in this
     * single preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("evrerix_vod_prefs", Context.MODE_PRIVATE)

    // Server Management
    fun getServers(): List<ServerConfig> {
        val list = mutableListOf<ServerConfig>()
        // With no stored key, nothing has been saved yet, so an empty list is returned without
        // parsing.
        val jsonStr = prefs.getString("servers_json", null) ?: return emptyList()
        // A malformed entry, a missing required field or an unknown serverType name throws here
        // and ends the loop, so entries parsed before the bad one are returned and the rest are
        // dropped.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    ServerConfig(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        serverType = ServerType.valueOf(obj.getString("serverType")),
                        hostUrl = obj.getString("hostUrl"),
                        token = obj.getString("token"),
                        isConnected = obj.optBoolean("isConnected", true)
                    )
                )
            }
        } catch (e: Throwable) {
            // Only printed; the caller still gets whatever was collected so far.
            e.printStackTrace()
        }
        return list
    }

    fun saveServer(config: ServerConfig) {
        try {
            val list = getServers().toMutableList()
            // The id is the identity: a stored entry with the same id is replaced in place and
            // keeps its position, otherwise the config is appended at the end.
            val existingIndex = list.indexOfFirst { it.id == config.id }
            if (existingIndex >= 0) {
                list[existingIndex] = config
            } else {
                list.add(config)
            }
            // The whole list is written back, so entries that getServers could not parse are not
            // carried into the new value.
            saveServersList(list)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun deleteServer(serverId: String) {
        try {
            // An unknown id leaves the list unchanged, but it is still rewritten.
            val list = getServers().filter { it.id != serverId }
            saveServersList(list)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun saveServersList(list: List<ServerConfig>) {
        try {
            val arr = JSONArray()
            for (config in list) {
                val obj = JSONObject()
                obj.put("id", config.id)
                obj.put("name", config.name)
                // The enum is stored by name so that ServerType.valueOf can restore it on read.
                obj.put("serverType", config.serverType.name)
                obj.put("hostUrl", config.hostUrl)
                obj.put("token", config.token)
                obj.put("isConnected", config.isConnected)
                arr.put(obj)
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getServers already sees this list.
            prefs.edit().putString("servers_json", arr.toString()).apply()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Channel Rules Management
    fun getChannelRules(): List<CustomChannelRule> {
        val list = mutableListOf<CustomChannelRule>()
        val jsonStr = prefs.getString("channel_rules_json", null) ?: return emptyList()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    CustomChannelRule(
                        id = obj.getString("id"),
                        number = obj.getInt("number"),
                        name = obj.getString("name"),
                        serverId = obj.getString("serverId"),
                        libraryId = obj.optString("libraryId", "").takeIf { it.isNotEmpty() },
                        genreFilter = obj.optString("genreFilter", "").takeIf { it.isNotEmpty() },
                        showId = obj.optString("showId", "").takeIf { it.isNotEmpty() },
                        playOrderMode = PlayOrderMode.valueOf(obj.optString("playOrderMode", "SHUFFLE"))
                    )
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    fun saveChannelRule(rule: CustomChannelRule) {
        try {
            val list = getChannelRules().toMutableList()
            // Same upsert rule as saveServer: a matching id is replaced in place, otherwise the
            // rule is appended.
            val existingIndex = list.indexOfFirst { it.id == rule.id }
            if (existingIndex >= 0) {
                list[existingIndex] = rule
            } else {
                list.add(rule)
            }
            saveChannelRulesList(list)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun deleteChannelRule(ruleId: String) {
        try {
            val list = getChannelRules().filter { it.id != ruleId }
            saveChannelRulesList(list)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun saveChannelRulesList(list: List<CustomChannelRule>) {
        try {
            val arr = JSONArray()
            for (rule in list) {
                val obj = JSONObject()
                obj.put("id", rule.id)
                obj.put("number", rule.number)
                obj.put("name", rule.name)
                obj.put("serverId", rule.serverId)
                // Nulls are written as empty strings, matching the takeIf checks in
                // getChannelRules.
                obj.put("libraryId", rule.libraryId ?: "")
                obj.put("genreFilter", rule.genreFilter ?: "")
                obj.put("showId", rule.showId ?: "")
                obj.put("playOrderMode", rule.playOrderMode.name)
                arr.put(obj)
            }
            prefs.edit().putString("channel_rules_json", arr.toString()).apply()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Schedule Caching
    fun saveCachedChannels(channels: List<Channel>) {
        // Replaces the whole cache with the given channels. currentProgram and upcomingPrograms
        // are not stored; getCachedChannels derives them again from the programs and the time of
        // reading.
        try {
            val arr = JSONArray()
            for (channel in channels) {
                val obj = JSONObject()
                obj.put("id", channel.id)
                obj.put("number", channel.number)
                obj.put("name", channel.name)
                obj.put("category", channel.category)
                obj.put("serverType", channel.serverType.name)

                // Because of the cap, a channel with 40 programs reloads with only its first 15,
                // so a cache read long after saving may hold no program that covers the current
                // time.
                val pArr = JSONArray()
                // Cache at most the first 15 programs of each channel
                val programsToCache = channel.allPrograms.take(15)
                for (program in programsToCache) {
                    val pObj = JSONObject()
                    pObj.put("id", program.id)
                    pObj.put("channelId", program.channelId)
                    pObj.put("startTimeMs", program.startTimeMs)
                    pObj.put("endTimeMs", program.endTimeMs)

                    val mediaObj = JSONObject()
                    mediaObj.put("id", program.mediaItem.id)
                    mediaObj.put("serverId", program.mediaItem.serverId)
                    mediaObj.put("serverType", program.mediaItem.serverType.name)
                    mediaObj.put("title", program.mediaItem.title)
                    // Nullable strings are stored as "" and nullable Ints as -1. On read these
                    // sentinels turn back into null, so a real value of -1 or "" is not kept.
                    mediaObj.put("seriesName", program.mediaItem.seriesName ?: "")
                    mediaObj.put("seasonNumber", program.mediaItem.seasonNumber ?: -1)
                    mediaObj.put("episodeNumber", program.mediaItem.episodeNumber ?: -1)
                    mediaObj.put("summary", program.mediaItem.summary ?: "")
                    mediaObj.put("posterUrl", program.mediaItem.posterUrl ?: "")
                    mediaObj.put("backdropUrl", program.mediaItem.backdropUrl ?: "")
                    mediaObj.put("durationMs", program.mediaItem.durationMs)
                    mediaObj.put("streamUrl", program.mediaItem.streamUrl)
                    mediaObj.put("year", program.mediaItem.year ?: -1)

                    // Genres are kept as a JSON array of plain strings, in list order.
                    val mGenres = JSONArray()
                    for (g in program.mediaItem.genres) mGenres.put(g)
                    mediaObj.put("genres", mGenres)

                    pObj.put("mediaItem", mediaObj)
                    pArr.put(pObj)
                }
                obj.put("programs", pArr)
                arr.put(obj)
            }
            // A single key holds every channel, so any earlier cache is fully replaced.
            prefs.edit().putString("cached_channels_json", arr.toString()).apply()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun getCachedChannels(): List<Channel> {
        val list = mutableListOf<Channel>()
        // A missing cache gives an empty list; a parse failure part way through returns the
        // channels completed before it.
        val jsonStr = prefs.getString("cached_channels_json", null) ?: return emptyList()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val channelId = obj.getString("id")
                val channelNum = obj.getInt("number")
                val channelName = obj.getString("name")
                // A channel saved without a category reads back as "Custom Linear".
                val category = obj.optString("category", "Custom Linear")
                val serverType = ServerType.valueOf(obj.getString("serverType"))

                // optJSONArray gives null when "programs" is absent, and the channel then gets an
                // empty program list.
                val pArr = obj.optJSONArray("programs")
                val programsList = mutableListOf<Program>()
                if (pArr != null) {
                    for (j in 0 until pArr.length()) {
                        val pObj = pArr.getJSONObject(j)
                        val mObj = pObj.getJSONObject("mediaItem")

                        val mGenres = mutableListOf<String>()
                        val gArr = mObj.optJSONArray("genres")
                        if (gArr != null) {
                            for (k in 0 until gArr.length()) mGenres.add(gArr.getString(k))
                        }

                        val media = MediaItem(
                            id = mObj.getString("id"),
                            serverId = mObj.getString("serverId"),
                            serverType = ServerType.valueOf(mObj.getString("serverType")),
                            title = mObj.getString("title"),
                            seriesName = mObj.optString("seriesName", "").takeIf { it.isNotEmpty() },
                            seasonNumber = mObj.optInt("seasonNumber", -1).takeIf { it != -1 },
                            episodeNumber = mObj.optInt("episodeNumber", -1).takeIf { it != -1 },
                            summary = mObj.optString("summary", "").takeIf { it.isNotEmpty() },
                            posterUrl = mObj.optString("posterUrl", "").takeIf { it.isNotEmpty() },
                            backdropUrl = mObj.optString("backdropUrl", "").takeIf { it.isNotEmpty() },
                            durationMs = mObj.optLong("durationMs", 1800000L),
                            streamUrl = mObj.getString("streamUrl"),
                            year = mObj.optInt("year", -1).takeIf { it != -1 },
                            genres = mGenres
                        )
                        programsList.add(
                            Program(
                                id = pObj.getString("id"),
                                channelId = pObj.getString("channelId"),
                                mediaItem = media,
                                startTimeMs = pObj.getLong("startTimeMs"),
                                endTimeMs = pObj.getLong("endTimeMs")
                            )
                        )
                    }
                }

                val now = System.currentTimeMillis()
                // The current program is the one whose half-open range [start, end) holds now.
                // With programs 10:00–10:30 and 10:30–11:00 and now at exactly 10:30, the second
                // one is chosen. If none covers now, the first program is used even if it has
                // already ended, and an empty list gives null.
                val currentRun = programsList.find { it.startTimeMs <= now && now < it.endTimeMs }
                    ?: programsList.firstOrNull()
                // Upcoming programs are those after the current one. With the current program at
                // index 2, drop(3) keeps index 3 onward. With null, indexOf returns -1 and drop(0)
                // keeps the whole list, which is already empty.
                val nextShows = programsList.drop(programsList.indexOf(currentRun) + 1)

                // allPrograms keeps every cached program, including ones before the current
                // program that are left out of upcomingPrograms.
                list.add(
                    Channel(
                        id = channelId,
                        number = channelNum,
                        name = channelName,
                        category = category,
                        serverType = serverType,
                        currentProgram = currentRun,
                        upcomingPrograms = nextShows,
                        allPrograms = programsList
                    )
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }
}

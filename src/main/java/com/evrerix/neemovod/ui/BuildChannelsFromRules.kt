/*
 * Builds the channel guide for MainViewModel. It loads the servers and saved channel rules, and
 * adds default rules when servers exist but no rules are saved. It then drops rules whose names
 * repeat and renumbers the rest. For each server, the matching rules have their media narrowed by
 * library, show or genre, and the channel engine turns each rule into a Channel. The list goes to
 * applyGeneratedChannels on the main thread, and finishBuildingChannels runs there even if the
 * build threw.
 */
package com.evrerix.neemovod.ui

import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.PlayOrderMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

  internal suspend fun MainViewModel.buildChannelsFromRules() {
        try {
            val loadedServers = repository.getServers()
            var customRules = repository.getChannelRules()
            _servers.value = loadedServers
            
            // If we have servers but ZERO rules, we need to auto-populate the Guide for the user
            if (loadedServers.isNotEmpty() && customRules.isEmpty()) {
                for (server in loadedServers) {
                    val libs = fetchLibrariesForServer(server)
                    val allItems = getOrFetchServerMedia(server)
                    
                    if (libs.isNotEmpty()) {
                        // Numbering restarts at 101 for each server, but these saved numbers are
                        // replaced later when the rules are renumbered.
                        var chNum = 101
                        for (lib in libs) {
                            val rule = CustomChannelRule("rule_${server.id}_lib_${lib.id}", chNum++, "${lib.title} 24/7", server.id, libraryId = lib.id, playOrderMode = PlayOrderMode.SHUFFLE)
                            repository.saveChannelRule(rule)
                        }
                        // At most 15 distinct series names per server become show rules, and items
                        // without a seriesName are skipped.
                        val shows = allItems.mapNotNull { it.seriesName }.distinct().take(15)
                        for (show in shows) {
                            val rule = CustomChannelRule("rule_${server.id}_show_${show.hashCode()}", chNum++, "$show 24/7", server.id, showId = show, playOrderMode = PlayOrderMode.SHUFFLE)
                            repository.saveChannelRule(rule)
                        }
                    } else {
                        val rule = CustomChannelRule("rule_${server.id}_main", 101, "${server.name} Live", server.id, playOrderMode = PlayOrderMode.SHUFFLE)
                        repository.saveChannelRule(rule)
                    }
                }
                // Reload so the newly saved default rules take part in deduplication and channel
                // generation below.
                customRules = repository.getChannelRules()
            }
            
            // DEDUPLICATION: Remove duplicate channels by name
            val seenNames = mutableSetOf<String>()
            val uniqueRules = customRules.filter { rule ->
                val normalizedName = rule.name.lowercase().trim()
                // add returns false for a name already seen, so only the first rule per
                // lowercased, trimmed name survives; for example, "News " after "news" is dropped.
                seenNames.add(normalizedName)
            }
            
            // Assign sequential channel numbers to deduplicated channels
            val renumberedRules = uniqueRules.mapIndexed { idx, rule -> 
                rule.copy(number = 101 + idx)
            }
            
            // Kept rules are numbered from 101 in list order, so the third kept rule becomes 103
            // whatever number was saved.
            _customRules.value = renumberedRules
            
            val activeChannelList = mutableListOf<Channel>()
            for (server in loadedServers) {
                val allItems = getOrFetchServerMedia(server)
                // With exactly one server, every rule is applied to it regardless of its serverId.
                val serverRules = renumberedRules.filter { it.serverId == server.id || loadedServers.size == 1 }
                
                serverRules.forEach { rule ->
                    // A library rule starts from that library's items, any other from the server's
                    // full media list; a showId then takes precedence over genreFilter.
                    var filtered = if (rule.libraryId.isNullOrEmpty()) allItems else fetchMediaForServer(server, rule.libraryId)
                    if (!rule.showId.isNullOrEmpty()) {
                        filtered = filtered.filter { it.seriesName.equals(rule.showId, ignoreCase = true) }
                    } else if (!rule.genreFilter.isNullOrEmpty()) {
                        filtered = filtered.filter { 
                            it.genres.any { g -> g.equals(rule.genreFilter, ignoreCase = true) } || 
                            it.title.contains(rule.genreFilter, ignoreCase = true)
                        }
                    }
                    val chan = channelEngine.generateChannel(rule, filtered, server.serverType)
                    activeChannelList.add(chan)
                }
            }
            withContext(Dispatchers.Main.immediate) { applyGeneratedChannels(activeChannelList) }
        } catch (e: Throwable) { e.printStackTrace() } finally {
            // Runs after success or failure, so the build is always closed out on the main thread.
            withContext(Dispatchers.Main.immediate) { finishBuildingChannels() }
        }
    }

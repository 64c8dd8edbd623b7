package com.evrerix.neemovod.data.engine

import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.data.model.ServerType
import java.util.Random
import kotlin.math.absoluteValue

/**
 * Builds the schedule purely from the rule, the items and nowMs, so calls with the same inputs
 * yield the same guide.
 */
class ChannelEngine {
    /**
     * Generates a virtual channel guide given a set of filtered/resolved MediaItems.
     */
    fun generateChannel(
        rule: CustomChannelRule,
        items: List<MediaItem>,
        serverType: ServerType,
        nowMs: Long = System.currentTimeMillis()
    ): Channel {
        // Fallback items if the target library or selection is empty, so we have an illustrative guide
        val effectiveItems = if (items.isEmpty()) {
            // Fallback ids are prefixed with the rule id and carry no stream URL.
            listOf(
                MediaItem(
                    id = rule.id + "_fallback_1",
                    serverId = rule.serverId,
                    serverType = serverType,
                    title = "${rule.name} Live Stream",
                    seriesName = rule.name,
                    summary = "Continuous 24/7 broadcast feed from ${rule.name}.",
                    durationMs = 30 * 60 * 1000L, // 30 min
                    streamUrl = ""
                ),
                MediaItem(
                    id = rule.id + "_fallback_2",
                    serverId = rule.serverId,
                    serverType = serverType,
                    title = "${rule.name} Feature Broadcast",
                    seriesName = rule.name,
                    summary = "Live scheduled programming on ${rule.name}.",
                    durationMs = 45 * 60 * 1000L, // 45 min
                    streamUrl = ""
                )
            )
        } else items

        // Apply Playback Order mode
        val orderedItems = when (rule.playOrderMode) {
            // Seeding from the rule id keeps the shuffle order the same on every call for that
            // rule. Widening to Long before absoluteValue avoids overflow on Int.MIN_VALUE.
            PlayOrderMode.SHUFFLE -> effectiveItems.shuffled(Random(rule.id.hashCode().toLong().absoluteValue))
            PlayOrderMode.SEQUENTIAL -> effectiveItems
            PlayOrderMode.SERIES_BINGE -> effectiveItems.sortedWith(
                compareBy({ it.seriesName ?: it.title }, { it.seasonNumber ?: 0 }, { it.episodeNumber ?: 0 })
            )
        }

        // The one-minute floor keeps the modulo below from dividing by zero.
        val totalCycleDurationMs = orderedItems.sumOf { it.durationMs }.coerceAtLeast(60000L)

        // Schedule anchoring: Programs are scheduled starting from the start of the current cycle modulo total duration,
        // moved back two full cycles and looping forward until 24 hours after "now".
        val scheduleStartMs = nowMs - (nowMs % totalCycleDurationMs) - (2 * totalCycleDurationMs)
        val scheduleEndMs = nowMs + (24 * 60 * 60 * 1000L) // cover 24 hours forward

        val generatedPrograms = mutableListOf<Program>()
        var currentTime = scheduleStartMs
        // Program ids count from scheduleStartMs, so they stay stable only while nowMs stays
        // within the same cycle.
        var scheduleProgramIndex = 1

        // Each outer pass restarts at the first item on a cycle boundary. The last program may end
        // after scheduleEndMs. A pass that doesn't move the clock (every item zero-length) is the last.
        while (currentTime < scheduleEndMs) {
            val passStartMs = currentTime
            for (item in orderedItems) {
                val pStart = currentTime
                val pEnd = pStart + item.durationMs
                generatedPrograms.add(
                    Program(
                        id = rule.id + "_p${scheduleProgramIndex++}",
                        channelId = rule.id,
                        mediaItem = item,
                        startTimeMs = pStart,
                        endTimeMs = pEnd
                    )
                )
                currentTime = pEnd
                if (currentTime >= scheduleEndMs) break
            }
            if (currentTime <= passStartMs) break
        }

        // Active now program
        val nowProgram = generatedPrograms.find { it.startTimeMs <= nowMs && nowMs < it.endTimeMs } 
            ?: generatedPrograms.firstOrNull()

        // Upcoming programs
        val upcoming = if (nowProgram != null) {
            // Clamping keeps subList in range when now is near the end of the list.
            val idx = generatedPrograms.indexOf(nowProgram)
            val nextStart = (idx + 1).coerceAtMost(generatedPrograms.size)
            val nextEnd = (idx + 10).coerceAtMost(generatedPrograms.size) // get up to the next 9 programs
            generatedPrograms.subList(nextStart, nextEnd)
        } else emptyList()

        // Extract slice of generated programs surrounding now for Guide panel rendering (between now - 1 hr and now + 12 hrs)
        val guideWindowStart = nowMs - (60 * 60 * 1000L)
        val guideWindowEnd = nowMs + (12 * 60 * 60 * 1000L)
        // Inclusive bounds keep programs that end exactly at the window start.
        val slicedGuidePrograms = generatedPrograms.filter { 
            it.endTimeMs >= guideWindowStart && it.startTimeMs <= guideWindowEnd 
        }

        // If the slice is empty, the first ten generated programs are used instead.
        return Channel(
            id = rule.id,
            number = rule.number,
            name = rule.name,
            category = "Custom Linear",
            serverType = serverType,
            currentProgram = nowProgram,
            upcomingPrograms = upcoming,
            allPrograms = if (slicedGuidePrograms.isEmpty()) generatedPrograms.take(10) else slicedGuidePrograms
        )
    }
}

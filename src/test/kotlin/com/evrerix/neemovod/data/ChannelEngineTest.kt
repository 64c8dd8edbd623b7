/*
 * Checks ChannelEngine.generateChannel on five episodes whose lengths add up to a 160-minute
 * cycle. It covers how each play order arranges a cycle, how the schedule is anchored to multiples
 * of the cycle around a fixed now, how items without a length are handled, and the fallback for an
 * empty selection. Passing now explicitly makes every schedule here reproducible.
 */
package com.evrerix.neemovod.data

import com.evrerix.neemovod.data.engine.ChannelEngine
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.ServerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelEngineTest {
    private val engine = ChannelEngine()
    /**
     * A fixed clock. Its remainder modulo the 9,600,000 ms cycle is 3,323,456 ms, about 55.4
     * minutes into a pass.
     */
    private val now = 1_700_000_123_456L
    private val minute = 60_000L

    private fun episode(id: String, series: String, season: Int, episode: Int, minutes: Long) =
        MediaItem(id, "s", ServerType.PLEX, "ep $id", seriesName = series, seasonNumber = season,
            episodeNumber = episode, durationMs = minutes * minute, streamUrl = "http://x/$id")

    private val items = listOf(
        episode("a", "Zed", 1, 2, 30), episode("b", "Alpha", 2, 1, 45), episode("c", "Alpha", 1, 3, 20),
        episode("d", "Zed", 1, 1, 25), episode("e", "Alpha", 1, 1, 40)
    )

    /**
     * Only the play order and the id change between rules. The id matters for the shuffle seed and
     * the fallback item ids.
     */
    private fun rule(mode: PlayOrderMode, id: String = "rule_x") = CustomChannelRule(id, 101, "Test", "s", playOrderMode = mode)

    @Test
    fun playOrdersArrangeOneCycle() {
        val sequential = engine.generateChannel(rule(PlayOrderMode.SEQUENTIAL), items, ServerType.PLEX, now)
        // This merges the guide and upcoming lists, drops repeated program ids and sorts by start
        // time, giving the item order as scheduled.
        val cycleIds = { c: com.evrerix.neemovod.data.model.Channel ->
            val all = c.allPrograms + c.upcomingPrograms
            all.distinctBy { it.id }.sortedBy { it.startTimeMs }.map { it.mediaItem.id }
        }
        // Within the guide window the items follow the rule's order, cycle after cycle.
        val seqOrder = cycleIds(sequential)
        // The guide window can begin mid-cycle, so the check starts from item "a".
        val start = seqOrder.indexOf("a")
        assertEquals(listOf("a", "b", "c", "d", "e"), seqOrder.subList(start, start + 5))

        val binge = cycleIds(engine.generateChannel(rule(PlayOrderMode.SERIES_BINGE), items, ServerType.PLEX, now))
        val b = binge.indexOf("e")
        // Series binge sorts by series name, then season, then episode: Alpha 1x1 (e), 1x3 (c),
        // 2x1 (b), then Zed 1x1 (d), 1x2 (a).
        assertEquals(listOf("e", "c", "b", "d", "a"), binge.subList(b, b + 5))

        // The shuffle is seeded by the rule id: the same rule gives the same schedule on every call.
        val shuffled1 = engine.generateChannel(rule(PlayOrderMode.SHUFFLE), items, ServerType.PLEX, now)
        val shuffled2 = engine.generateChannel(rule(PlayOrderMode.SHUFFLE), items, ServerType.PLEX, now)
        assertEquals(shuffled1.allPrograms.map { it.mediaItem.id }, shuffled2.allPrograms.map { it.mediaItem.id })
    }

    @Test
    fun scheduleIsAnchoredToTheCycleAndCoversNow() {
        // 30 + 45 + 20 + 25 + 40 minutes gives a 160-minute cycle.
        val cycle = items.sumOf { it.durationMs }
        val channel = engine.generateChannel(rule(PlayOrderMode.SEQUENTIAL), items, ServerType.JELLYFIN, now)
        val current = channel.currentProgram!!
        // At 55.4 minutes into the pass, "a" covers 0 to 30 and "b" covers 30 to 75, so the
        // current program is "b".
        assertTrue(current.startTimeMs <= now && now < current.endTimeMs)
        // Every pass starts with the first item on a multiple of the cycle length.
        channel.allPrograms.filter { it.mediaItem.id == "a" }.forEach { assertEquals(0L, it.startTimeMs % cycle) }
        // A later call within the same cycle yields the same programs.
        val later = engine.generateChannel(rule(PlayOrderMode.SEQUENTIAL), items, ServerType.JELLYFIN, now + 5 * minute)
        // now + 5 minutes is 60.4 minutes into the pass, still inside "b", so the current program
        // keeps its id.
        assertEquals(channel.currentProgram!!.id, later.currentProgram!!.id)
        // Up to nine programs follow the current one, back to back; the guide spans now - 1 h to now + 12 h.
        assertEquals(9, channel.upcomingPrograms.size)
        assertEquals(current.endTimeMs, channel.upcomingPrograms.first().startTimeMs)
        assertTrue(channel.allPrograms.all { it.endTimeMs >= now - 60 * minute && it.startTimeMs <= now + 12 * 60 * minute })
        assertEquals(101, channel.number)
        assertEquals(ServerType.JELLYFIN, channel.serverType)
    }

    /**
     * The timeout turns a schedule that never advances past zero-length items into a test failure
     * instead of a hang.
     */
    @Test(timeout = 10_000)
    fun itemsWithoutLengthAreScheduledOnce() {
        val unknownLength = items.map { it.copy(durationMs = 0L) }
        val channel = engine.generateChannel(rule(PlayOrderMode.SEQUENTIAL), unknownLength, ServerType.PLEX, now)
        // With every length at zero, each item appears exactly once, in input order.
        assertEquals(items.map { it.id }, channel.allPrograms.map { it.mediaItem.id })
    }

    @Test
    fun emptySelectionFallsBackToTwoStreamlessItems() {
        // With no items, the fallback ids are built from the rule id, giving rule_empty_fallback_1
        // and rule_empty_fallback_2.
        val channel = engine.generateChannel(rule(PlayOrderMode.SEQUENTIAL, "rule_empty"), emptyList(), ServerType.PLEX, now)
        val fallback = channel.allPrograms.map { it.mediaItem }.distinctBy { it.id }
        assertEquals(listOf("rule_empty_fallback_1", "rule_empty_fallback_2"), fallback.map { it.id }.sorted())
        assertTrue(fallback.all { it.streamUrl.isEmpty() && it.summary!!.contains("Test") })
        assertEquals("Test Live Stream", fallback.first { it.id.endsWith("_1") }.title)
        assertNotEquals(null, channel.currentProgram)
    }
}

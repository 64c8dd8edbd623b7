/*
 * Drives watching, the guide, remote keys, settings and the channel builder through MainActivity
 * under Robolectric. The app starts with the Plex server from StubServers already saved. Helpers
 * wait for channel building to settle, dispatch key events one at a time on the UI thread, and
 * find text or the VideoView in the live view tree. Most tests start from ready(), which also
 * fixes the channel order they rely on: "Movies 24/7" first, numbered 101. Tests change state
 * through clicks, keys or direct view-model calls, then assert on the view model, the repository,
 * toasts or the Robolectric VideoView shadow.
 */
package com.evrerix.neemovod

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.data.storage.ChannelRepository
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import stubs.FreshApp
import stubs.StubServers
import stubs.viewModel
import stubs.waitFor

// Watching, the guide, remote keys, settings and the channel builder, through MainActivity, with
// the Plex replacement of stubs/ saved as the server. The tall screen keeps every control on it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1800dp-h1400dp-land")
class WatchTest {
    private val stubs = StubServers()
    /**
     * This saves the server before the activity rule launches MainActivity, so startup finds a
     * configured Plex server and builds channels from it.
     */
    private val savedServer = object : ExternalResource() {
        override fun before() = ChannelRepository(ApplicationProvider.getApplicationContext()).saveServer(
            ServerConfig("pms-living-room-01", "Living Room Plex", ServerType.PLEX, stubs.plexServer.url, "pms-access-token-4b21", true)
        )
    }
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * savedServer sits after FreshApp and before the activity in the chain, so the saved server is
     * in storage when MainActivity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(FreshApp()).around(savedServer).around(app)

    private val vm get() = app.viewModel
    /**
     * This throws if no channel has been tuned yet, so call it only after ready().
     */
    private val active get() = vm.activeChannel.value!!

    /**
     * It waits until building has finished and "Movies 24/7" is the first channel. Later tests
     * index vm.channels on that order.
     */
    private fun ready() = app.waitFor { !vm.isBuildingChannels.value && vm.channels.value.firstOrNull()?.name == "Movies 24/7" }

    /**
     * After a change that triggers a rebuild, this waits until building has stopped and the given
     * condition holds.
     */
    private fun rebuilt(condition: () -> Boolean) = app.waitFor { !vm.isBuildingChannels.value && condition() }

    /**
     * Each key is dispatched on the UI thread, followed by waitForIdle, so the next key sees the
     * state the previous one produced. For example, BACK then DPAD_RIGHT first closes the guide
     * and then opens settings.
     */
    private fun press(vararg codes: Int) = codes.forEach {
        app.runOnUiThread { app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }
        app.waitForIdle()
    }

    /**
     * fetchSemanticsNodes avoids an assertion error on zero or many matches, so this returns a
     * plain true or false.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * A depth-first search through the view tree that returns the first VideoView found, or null
     * if there is none.
     */
    private fun videoView(view: View): VideoView? =
        view as? VideoView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoView(g.getChildAt(it)) } }

    @Test
    fun activeChannelPlaysItsProgramFromTheElapsedOffset() {
        ready()
        // The guide is open after ready(), so BACK closes it and leaves the player on screen.
        press(KeyEvent.KEYCODE_BACK)
        val program = active.currentProgram!!
        val view = videoView(app.activity.window.decorView)!!
        val video = shadowOf(view)
        assertEquals(program.mediaItem.streamUrl, video.videoURIString)
        // The prepared callback is fired by hand. VideoPlayer's listener then seeks to the start
        // offset and starts playback, which the next asserts check.
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // The playback position must match the program's elapsed time within 120_000 ms.
        assertEquals(program.elapsedMs().toDouble(), view.currentPosition.toDouble(), 120_000.0)
    }

    @Test
    fun channelWithoutStreamShowsThePlaceholder() {
        ready()
        // The rule filters on a Western genre and is expected to select nothing. The channel then
        // falls back to items without a stream URL, which makes the player show its placeholder.
        vm.saveChannelRule(CustomChannelRule("rule_western", 106, "Western Classics", "pms-living-room-01", genreFilter = "Western"))
        rebuilt { vm.channels.value.any { it.name == "Western Classics" } }
        vm.tuneToChannel(vm.channels.value.single { it.name == "Western Classics" })
        press(KeyEvent.KEYCODE_BACK)
        app.onNodeWithText("NO ACTIVE CHANNEL STREAM").assertExists()
        app.onNodeWithText("► SETTINGS").assertExists()
        app.onNodeWithText("◄ GUIDE").performClick()
        assertTrue(vm.isEpgOpen.value)
    }

    @Test
    fun osdSwitchesChannelsWithWrapAroundThenHides() {
        ready()
        // BACK closes the guide, and DPAD_CENTER then shows the on-screen display.
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(vm.isOsdVisible.value)
        // From the first channel, CH ▼ wraps around to the last one, "Deep Station 24/7". CH ▲
        // then wraps back.
        app.onNodeWithText("CH ▼").performClick()
        assertEquals("Deep Station 24/7", active.name)
        app.onNodeWithText("CH ▲").performClick()
        assertEquals("Movies 24/7", active.name)
        app.onNodeWithText("101").assertExists()
        // After 5.1 s of idle main-looper time, the on-screen display is expected to have hidden
        // itself and its buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        app.waitForIdle()
        assertFalse(vm.isOsdVisible.value)
        app.onNodeWithText("CH ▲").assertDoesNotExist()
    }

    @Test
    fun guideCellClickTunesItsChannelAndCategoriesFilter() {
        ready()
        assertTrue(vm.isEpgOpen.value)
        // onFirst is used because a channel name can also appear in other nodes.
        vm.channels.value.forEach { app.onAllNodesWithText(it.name).onFirst().assertExists() }
        app.onNodeWithText("D-pad ▲▼◀▶ to navigate • Press [OK] to tune channel • [BACK] to exit").assertExists()
        val row = vm.channels.value[1]
        // A guide cell is labelled with the series name when there is one, otherwise with the
        // title.
        val firstCell = row.allPrograms.first().mediaItem.let { it.seriesName ?: it.title }
        val rowY = app.onNodeWithText(row.name).fetchSemanticsNode().boundsInRoot.center.y
        val cells = app.onAllNodesWithText(firstCell)
        // The same label can appear in several rows, so the test picks the cell whose vertical
        // centre lies within 10 px of the row's name.
        val inRow = cells.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - rowY) < 10f }
        cells[inRow].performClick()
        assertEquals(1 to 0, vm.epgSelectedChannelIdx.value to vm.epgSelectedProgramIdx.value)
        assertEquals(row.id, active.id)
        assertFalse(vm.isEpgOpen.value)

        // With the guide closed, DPAD_LEFT reopens it. The category chips then filter its rows.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        app.onNodeWithText("KIDS").performClick()
        assertFalse(shows("Night Shift Diner 24/7"))
        assertTrue(shows("Movies 24/7"))
        app.onNodeWithText("HORROR").performClick()
        assertTrue(shows("NO CHANNELS IN CATEGORY: HORROR"))
    }

    @Test
    fun remoteKeysDriveTheGuideAndTheChannels() {
        ready()
        val channels = vm.channels.value
        // DOWN, DOWN, UP lands on channel 1, and RIGHT, RIGHT, LEFT lands on program 1, giving the
        // 1 to 1 selection asserted next.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(1 to 1, vm.epgSelectedChannelIdx.value to vm.epgSelectedProgramIdx.value)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(channels[1].id, active.id)
        assertFalse(vm.isEpgOpen.value)

        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(vm.isEpgOpen.value)
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(vm.isEpgOpen.value)
        // With the guide closed, DPAD_UP moves from channel 1 to channel 2, CHANNEL_DOWN goes back
        // to 1, and DPAD_RIGHT opens settings.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(channels[2].id, active.id)
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(channels[1].id, active.id)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.onNodeWithText("SETTINGS & SERVERS").assertExists()
    }

    @Test
    fun yellowKeyTogglesTheFocusedProgramsReminder() {
        ready()
        val title = vm.channels.value[0].allPrograms[0].mediaItem.title
        // The same button toggles the reminder for the program focused in the guide, here channel
        // 0's first program. A toast reports each change.
        app.onNodeWithText("Set Reminder").performClick()
        app.waitForIdle()
        assertEquals("🔔 Reminder set for $title", ShadowToast.getTextOfLatestToast())
        app.onNodeWithText("🔔 REMINDER SET").assertExists()
        assertTrue(app.onAllNodesWithContentDescription("Reminder").fetchSemanticsNodes().isNotEmpty())

        app.onNodeWithText("Set Reminder").performClick()
        app.waitForIdle()
        assertEquals("Reminder removed for $title", ShadowToast.getTextOfLatestToast())
        app.onNodeWithText("🔔 REMINDER SET").assertDoesNotExist()
    }

    @Test
    fun settingsTestsAndSavesAServerAndDeletesIt() {
        ready()
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT)
        app.onNodeWithText("Living Room Plex").assertExists()
        app.onNodeWithText("Server name").performTextInput("Den Plex")
        // A wrong token must leave the server list at its single saved server.
        app.onNodeWithText("Token").performTextInput("wrong")
        app.onNodeWithText("Test & Save").performClick()
        app.waitFor { shows("Connection failed") }
        assertEquals(1, vm.servers.value.size)

        app.onNodeWithText("Token").performTextClearance()
        app.onNodeWithText("Token").performTextInput("plex-account-token-7f3c")
        app.onNodeWithText("Test & Save").performClick()
        app.waitFor { shows("Connected and saved") }
        assertEquals("https://plex.tv", vm.servers.value.single { it.name == "Den Plex" }.hostUrl)
        // Saving a server starts a rebuild. Waiting for it to finish keeps the delete below from
        // racing it.
        rebuilt { true }

        app.onNodeWithContentDescription("Delete Den Plex").performClick()
        rebuilt { vm.servers.value.none { it.name == "Den Plex" } }
        app.onNodeWithText("Den Plex").assertDoesNotExist()
        // The repository, not just the view model, must hold only the original server afterwards.
        assertEquals(listOf("pms-living-room-01"), ChannelRepository(app.activity).getServers().map { it.id })
    }

    @Test
    fun channelBuilderSavesAndDeletesARule() {
        ready()
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT)
        app.onNodeWithText("Open Channel Builder").performClick()
        app.onNodeWithText("Channel name").performTextInput("Deep Sci-Fi")
        app.onNodeWithText("Genre filter (optional)").performTextInput("Sci-Fi")
        // The library list loads from the server, so the test waits for "TV Shows" to appear
        // before choosing it.
        app.waitFor { shows("TV Shows") }
        app.onNodeWithText("TV Shows").performClick()
        app.onNodeWithText(PlayOrderMode.SEQUENTIAL.displayName).performClick()
        app.onNodeWithText("Save Channel").performClick()
        rebuilt { vm.channels.value.any { it.name == "Deep Sci-Fi" } }
        val rule = vm.customRules.value.single { it.name == "Deep Sci-Fi" }
        // Choosing the TV Shows library stores its library id "2" along with the genre filter and
        // the play order.
        assertEquals(Triple("2", "Sci-Fi", PlayOrderMode.SEQUENTIAL), Triple(rule.libraryId, rule.genreFilter, rule.playOrderMode))
        // Orbit of Ash is Sci-Fi too, but in Movies.
        assertEquals(setOf("Descent", "Pressure"), vm.channels.value.single { it.name == "Deep Sci-Fi" }.allPrograms.map { it.mediaItem.title }.toSet())

        // Deleting the first channel also removes its rule, and the remaining first channel takes
        // number 101.
        app.onNodeWithContentDescription("Delete Movies 24/7").performClick()
        rebuilt { vm.channels.value.none { it.name == "Movies 24/7" } }
        assertTrue(vm.customRules.value.none { it.name == "Movies 24/7" })
        assertEquals(101, vm.channels.value.first().number)
    }
}

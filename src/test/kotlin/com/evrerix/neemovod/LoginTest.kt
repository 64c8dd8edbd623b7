/*
 * Runs MainActivity's sign-in flows end to end under Robolectric. Each test waits on the view
 * model's state, completes the Plex PIN or Jellyfin QuickConnect step through the StubServers
 * rule, and then checks both what ChannelRepository stored and which channels were built. The rule
 * chain sets up the stub servers first, then FreshApp, and launches the activity last, so the app
 * starts with the servers already answering.
 */
package com.evrerix.neemovod

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.data.storage.ChannelRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FreshApp
import stubs.StubLibrary
import stubs.StubServers
import stubs.viewModel
import stubs.waitFor

// Sign-in and organizing, through MainActivity, against the stand-ins in stubs/.
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val stubs = StubServers()
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer rule's setup first and its teardown last. Keeping the activity rule
     * innermost means MainActivity launches only after StubServers and FreshApp are in place.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(FreshApp()).around(app)

    /**
     * This is a getter, not a stored value, so every read goes back to the running activity's view
     * model.
     */
    private val vm get() = app.viewModel
    /**
     * A new ChannelRepository is built on every access, so each assertion reads what the app has
     * stored at that moment.
     */
    private val repository get() = ChannelRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun startShowsPlexLoginWithPin() {
        app.onNodeWithText("LINK YOUR MEDIA SERVER TO START WATCHING").assertExists()
        app.onNodeWithText("1. Visit https://plex.tv/link on your phone or PC").assertExists()
        // The PIN arrives asynchronously, so the test polls until the flow is non-null before
        // reading it.
        app.waitFor { vm.plexPinCode.value != null }
        val pin = vm.plexPinCode.value!!
        assertEquals(4, pin.length)
        // It uses onAllNodesWithText because a digit may appear in more than one node, for example
        // a repeated digit. It only requires at least one match per digit.
        pin.forEach { assertTrue(app.onAllNodesWithText(it.toString()).fetchSemanticsNodes().isNotEmpty()) }
        app.onNodeWithContentDescription("Regenerate").performClick()
        // Regenerate must yield a new non-null code. If the same PIN came back, the wait would
        // never be satisfied.
        app.waitFor { vm.plexPinCode.value != null && vm.plexPinCode.value != pin }
    }

    @Test
    fun plexSignInSavesTheServerAndOrganizesByFolders() {
        app.waitFor { vm.plexPinCode.value != null }
        // Linking the current PIN on the plex.tv stub lets the app's polling receive a token.
        stubs.plexTv.link(vm.plexPinCode.value!!)
        // Sign-in is done once a server awaits an organization choice and channel building has
        // stopped.
        app.waitFor { vm.pendingOrganizationServer.value != null && !vm.isBuildingChannels.value }
        app.onNodeWithText("Living Room Plex connected successfully!", substring = true).assertExists()
        val saved = repository.getServers().single()
        // The saved token is the server's access token, not the account token that the PIN link
        // hands out.
        assertEquals(stubs.plexServer.url to "pms-access-token-4b21", saved.hostUrl to saved.token)

        app.onNodeWithText("ORGANIZE BY FOLDERS").performClick()
        app.waitFor { vm.pendingOrganizationServer.value == null && !vm.isBuildingChannels.value }
        // It expects folder rules 0 to 2 under the server id, e.g.
        // rule_pms-living-room-01_folder_0. containsAll leaves room for other rules.
        assertTrue(repository.getChannelRules().map { it.id }.containsAll((0..2).map { "rule_pms-living-room-01_folder_$it" }))
        // Each library channel schedules all of its library's items and nothing else.
        val library = StubLibrary()
        library.libraries.forEach { lib ->
            val programs = vm.channels.value.single { it.name == lib.getString("title") + " 24/7" }.allPrograms
            // Sets are compared, so neither repeats across cycles nor the schedule's order affect
            // the check.
            assertEquals(library.itemsIn(lib.getString("id")).map { it.getString("id") }.toSet(), programs.map { it.mediaItem.id }.toSet())
        }
    }

    @Test
    fun jellyfinSignInOrganizesByNetworks() {
        // Choosing Jellyfin switches the login flow, which then requests a QuickConnect code
        // instead of a Plex PIN.
        app.onNodeWithText("Jellyfin").performClick()
        app.waitFor { vm.jellyfinCode.value != null }
        assertEquals(ServerType.JELLYFIN, vm.loginServerType.value)
        app.onNodeWithText("2. Enter this 6-digit QuickConnect code:").assertExists()
        assertEquals(6, vm.jellyfinCode.value!!.length)
        stubs.jellyfin.authorize(vm.jellyfinCode.value!!)
        app.waitFor { vm.pendingOrganizationServer.value != null && !vm.isBuildingChannels.value }
        assertEquals(stubs.jellyfin.url, repository.getServers().single().hostUrl)

        app.onNodeWithText("ORGANIZE BY NETWORKS").performClick()
        app.waitFor { vm.pendingOrganizationServer.value == null && !vm.isBuildingChannels.value }
        // Network channels are recognised by the " Network" suffix, which is removed to compare
        // genre names.
        val networks = vm.channels.value.filter { it.name.endsWith(" Network") }
        assertEquals(
            setOf("Drama", "Action", "Thriller", "Sci-Fi", "Animation", "Family", "Comedy", "Documentary"),
            networks.map { it.name.removeSuffix(" Network") }.toSet()
        )
        val comedy = networks.single { it.name == "Comedy Network" }
        // Every program on the Comedy channel must carry the Comedy genre, not just share the
        // channel name.
        assertTrue(comedy.allPrograms.all { "Comedy" in it.mediaItem.genres })
    }
}

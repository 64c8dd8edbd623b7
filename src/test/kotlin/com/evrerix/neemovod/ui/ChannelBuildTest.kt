/*
 * Checks how MainViewModel turns saved servers and channel rules into numbered channels, caches
 * them and restores them on a restart. Each test saves a server or rules through a
 * ChannelRepository on the same Application, makes a view model, then compares its values with
 * what the repository stored. Results are read only after idleUntil has advanced the main looper
 * until the build is over.
 */
package com.evrerix.neemovod.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.data.storage.ChannelRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FreshApp
import stubs.StubServers
import stubs.idleUntil

// MainViewModel's channel build against the Plex replacement in stubs/.
@RunWith(RobolectricTestRunner::class)
class ChannelBuildTest {
    private val stubs = StubServers()

    /**
     * The outer rule's before runs first and its after runs last, so the servers and JVM
     * properties are in place before FreshApp clears the factory, and they stay up until the test
     * is done.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(FreshApp())

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = ChannelRepository(app)
    /**
     * A getter, because stubs.plexServer is lateinit and is only set when the rule runs, which is
     * after the field initializers; each read builds a new ServerConfig with the stub's current
     * port.
     */
    private val server get() = ServerConfig("pms-living-room-01", "Living Room Plex", ServerType.PLEX, stubs.plexServer.url, "pms-access-token-4b21", true)

    private fun builtViewModel(): MainViewModel {
        val vm = MainViewModel(app)
        // Not building is not enough on its own: the seeded list, whose first channel is Sky
        // Atlantic HD, also shows while idle, so its absence marks that built channels have
        // replaced it.
        idleUntil { !vm.isBuildingChannels.value && vm.channels.value.none { it.name == "Sky Atlantic HD" } }
        return vm
    }

    @Test
    fun serverWithoutRulesGetsLibraryAndShowChannelsThatAreCached() {
        repository.saveServer(server)
        val vm = builtViewModel()
        val names = listOf("Movies 24/7", "TV Shows 24/7", "Documentaries 24/7", "Night Shift Diner 24/7", "Deep Station 24/7")
        assertEquals(names, vm.channels.value.map { it.name })
        assertEquals((101..105).toList(), vm.channels.value.map { it.number })
        assertEquals(names, repository.getChannelRules().map { it.name })
        assertTrue(vm.channels.value.single { it.name == "Night Shift Diner 24/7" }.allPrograms.all { it.mediaItem.seriesName == "Night Shift Diner" })
        // The seeded channel had no stream, so the build tuned to the first channel.
        assertEquals("Movies 24/7", vm.activeChannel.value!!.name)
        assertEquals("", vm.buildingProgressMessage.value)

        // A rebuild keeps the viewer on the channel being watched.
        vm.tuneToChannel(vm.channels.value[3])
        // Index 3 is Night Shift Diner 24/7. The rebuild must have started by the time the call
        // returns, since isBuildingChannels is checked at once, and it must leave that channel
        // tuned.
        vm.loadDataAndBuildChannels()
        assertTrue(vm.isBuildingChannels.value)
        idleUntil { !vm.isBuildingChannels.value }
        assertEquals("Night Shift Diner 24/7", vm.activeChannel.value!!.name)

        // A restart shows the cached channels, servers and rules without building.
        val restarted = MainViewModel(app)
        // There is no idling here, so the constructor itself must load the cached channels,
        // servers and rules.
        assertEquals(names, restarted.channels.value.map { it.name })
        assertEquals(listOf(server), restarted.servers.value)
        assertEquals(names, restarted.customRules.value.map { it.name })
        assertFalse(restarted.isBuildingChannels.value)
    }

    @Test
    fun duplicateNamesAreDroppedAndShowAndGenreRulesFilter() {
        repository.saveServer(server)
        repository.saveChannelRule(CustomChannelRule("r1", 300, "Comedy Hour", server.id, genreFilter = "comedy"))
        repository.saveChannelRule(CustomChannelRule("r2", 200, "  comedy hour ", server.id))
        repository.saveChannelRule(CustomChannelRule("r3", 250, "Station Binge", server.id, showId = "deep station", playOrderMode = PlayOrderMode.SERIES_BINGE))
        val vm = builtViewModel()
        // r2's name equals r1's once trimmed and compared without case, so r2 is dropped despite
        // its lower number, 200. The kept rules are renumbered from 101 in saved order: r1's 300
        // becomes 101 and r3's 250 becomes 102.
        assertEquals(listOf("r1" to 101, "r3" to 102), vm.customRules.value.map { it.id to it.number })
        val comedy = vm.channels.value.single { it.name == "Comedy Hour" }
        // The filter is the lower-case comedy while the items carry Comedy, so genre matching
        // ignores case.
        assertTrue(comedy.allPrograms.all { "Comedy" in it.mediaItem.genres })
        val binge = vm.channels.value.single { it.name == "Station Binge" }
        val order = binge.allPrograms.map { it.mediaItem.title }
        assertTrue(order.all { it == "Descent" || it == "Pressure" })
        // Only two titles occur and no title follows itself, so the binge order alternates Descent
        // and Pressure.
        assertTrue(order.zipWithNext().all { (a, b) -> a != b })
    }

    @Test
    fun withoutServersTheSeededChannelsStay() {
        val vm = MainViewModel(app)
        idleUntil { !vm.isBuildingChannels.value }
        assertEquals(listOf("Sky Atlantic HD", "Action Cinema 24/7", "Comedy Central", "Sci-Fi Universe", "Documentary Channel"), vm.channels.value.map { it.name })
        assertEquals("", vm.buildingProgressMessage.value)
    }

    @Test
    fun organizingAServerWithoutLibrariesOrGenresMakesOneLiveChannel() = runBlocking {
        val vm = MainViewModel(app)
        // Nothing is read from this server, so organizing falls back to one rule: id
        // rule_attic_main, number 101, and the server name plus Live.
        val unreachable = ServerConfig("attic", "Attic", ServerType.JELLYFIN, "http://127.0.0.1:1", "t")
        vm.buildChannelsByNetworks(unreachable)
        assertEquals(listOf(CustomChannelRule("rule_attic_main", 101, "Attic Live", "attic")), repository.getChannelRules())
        assertEquals(null, vm.pendingOrganizationServer.value)
    }
}

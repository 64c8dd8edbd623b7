/*
 * Holds the state of a live-TV style player: saved media servers, channel rules, generated
 * channels, the tuned channel, the guide cursor, overlays and sign-in progress. All of it is
 * exposed as read-only StateFlows backed by MutableStateFlows that only this class or its module
 * can write. Sign-in runs either a Plex PIN or a Jellyfin Quick Connect code: a code is requested,
 * a cancellable job polls every 2.5 seconds until a token arrives, and the resulting server is
 * saved and offered as the pending server to organize. Organizing turns a server's libraries or
 * genres into saved channel rules, and every change to servers or rules ends in
 * loadDataAndBuildChannels, which rebuilds on the IO dispatcher. The init block sits last so every
 * property above is initialized before it runs.
 */
package com.evrerix.neemovod.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evrerix.neemovod.data.api.JellyfinClient
import com.evrerix.neemovod.data.api.PlexClient
import com.evrerix.neemovod.data.engine.ChannelEngine
import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.MediaItem
import com.evrerix.neemovod.data.model.MediaLibrary
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.data.storage.ChannelRepository
import com.evrerix.neemovod.util.ServerConfigUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Repository, clients and engine are created once per ViewModel; the repository and engine are
     * internal so other code in the same module can use the same instances.
     */
    internal val repository = ChannelRepository(application)
    private val plexClient = PlexClient()
    private val jellyfinClient = JellyfinClient()
    internal val channelEngine = ChannelEngine()

    private val prefs = application.getSharedPreferences("evrerix_client_prefs", Context.MODE_PRIVATE)
    /**
     * A persisted random UUID, created on first launch and reused afterwards, so every Plex PIN
     * request and poll identifies this install with the same id.
     */
    private val clientId: String = prefs.getString("client_id", null) ?: run {
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString("client_id", newId).apply()
        newId
    }

    // Cache for media items per-server to speed up refreshing/building channels
    private val serverMediaCache = ConcurrentHashMap<String, List<MediaItem>>()

    /**
     * Returns the cached list for a server when it is non-empty, otherwise fetches all of its
     * media on IO and stores the result. Any failure becomes an empty list, and since empty
     * entries fail the check below, the next call tries the network again: a server that failed
     * once and then answers with 40 items gets those 40 cached on the retry.
     */
    internal suspend fun getOrFetchServerMedia(
        server: ServerConfig
    ): List<MediaItem> = withContext(Dispatchers.IO) {
        serverMediaCache[server.id]?.takeIf { it.isNotEmpty() }?.let { return@withContext it }
        
        val items = try {
            fetchMediaForServer(server)
        } catch (e: Throwable) {
            emptyList()
        }
        
        serverMediaCache[server.id] = items
        items
    }

    internal val _servers = MutableStateFlow<List<ServerConfig>>(emptyList())
    val servers: StateFlow<List<ServerConfig>> = _servers.asStateFlow()

    internal val _customRules = MutableStateFlow<List<CustomChannelRule>>(emptyList())
    val customRules: StateFlow<List<CustomChannelRule>> = _customRules.asStateFlow()

    internal val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    internal val _activeChannel = MutableStateFlow<Channel?>(null)
    val activeChannel: StateFlow<Channel?> = _activeChannel.asStateFlow()

    /**
     * Five placeholder channels numbered 101 to 105 are generated with no media, tied to the first
     * saved server or to the id "def" with Plex type when none is saved; the first becomes the
     * tuned channel.
     */
    private fun seedInitialDefaultChannels() {
        val serverList = repository.getServers()
        val defaultServerId = serverList.firstOrNull()?.id ?: "def"
        val defaultServerType = serverList.firstOrNull()?.serverType ?: ServerType.PLEX
        
        val defaultRules = listOf(
            CustomChannelRule("rule_def_101", 101, "Sky Atlantic HD", defaultServerId),
            CustomChannelRule("rule_def_102", 102, "Action Cinema 24/7", defaultServerId),
            CustomChannelRule("rule_def_103", 103, "Comedy Central", defaultServerId),
            CustomChannelRule("rule_def_104", 104, "Sci-Fi Universe", defaultServerId),
            CustomChannelRule("rule_def_105", 105, "Documentary Channel", defaultServerId)
        )
        val generatedChannels = defaultRules.map { rule ->
            channelEngine.generateChannel(rule, emptyList(), defaultServerType)
        }
        _channels.value = generatedChannels
        _activeChannel.value = generatedChannels.first()
    }
    
    /**
     * Shows the building indicator and message before switching to IO, so the UI reflects the
     * build even while fetches are still pending.
     */
    fun loadDataAndBuildChannels() {
        viewModelScope.launch {
            _isBuildingChannels.value = true
            _buildingProgressMessage.value = "Fetching server media libraries..."
            
            // Repository reads and media fetches run on IO; StateFlow values may be set from that
            // thread.
            // When no rule matches a known server, the previous channels (for example the seeded
            // defaults) are left in place rather than cleared; the build clears both flags.
            withContext(Dispatchers.IO) { buildChannelsFromRules() }
        }
    }

    private val _isOsdVisible = MutableStateFlow(true)
    val isOsdVisible: StateFlow<Boolean> = _isOsdVisible.asStateFlow()

    private val _isEpgOpen = MutableStateFlow(true)
    val isEpgOpen: StateFlow<Boolean> = _isEpgOpen.asStateFlow()

    private val _isSettingsOpen = MutableStateFlow(false)
    val isSettingsOpen: StateFlow<Boolean> = _isSettingsOpen.asStateFlow()

    private val _isChannelBuilderOpen = MutableStateFlow(false)
    val isChannelBuilderOpen: StateFlow<Boolean> = _isChannelBuilderOpen.asStateFlow()

    internal val _isBuildingChannels = MutableStateFlow(false)
    val isBuildingChannels: StateFlow<Boolean> = _isBuildingChannels.asStateFlow()

    internal val _buildingProgressMessage = MutableStateFlow("")
    val buildingProgressMessage: StateFlow<String> = _buildingProgressMessage.asStateFlow()

    // Authentication Flow State Management
    private val _loginServerType = MutableStateFlow(ServerType.PLEX)
    val loginServerType: StateFlow<ServerType> = _loginServerType.asStateFlow()

    private val _plexPinCode = MutableStateFlow<String?>(null)
    val plexPinCode: StateFlow<String?> = _plexPinCode.asStateFlow()
    private val _isPlexLoading = MutableStateFlow(false)
    val isPlexLoading: StateFlow<Boolean> = _isPlexLoading.asStateFlow()

    private val _jellyfinHostUrl = MutableStateFlow(ServerConfigUtils.getJellyfinServerUrl())
    val jellyfinHostUrl: StateFlow<String> = _jellyfinHostUrl.asStateFlow()

    private val _jellyfinCode = MutableStateFlow<String?>(null)
    val jellyfinCode: StateFlow<String?> = _jellyfinCode.asStateFlow()
    private val _isJellyfinLoading = MutableStateFlow(false)
    val isJellyfinLoading: StateFlow<Boolean> = _isJellyfinLoading.asStateFlow()

    // New Organization Onboarding Choice State
    private val _pendingOrganizationServer = MutableStateFlow<ServerConfig?>(null)
    val pendingOrganizationServer: StateFlow<ServerConfig?> = _pendingOrganizationServer.asStateFlow()

    /**
     * One shuffle rule per library, numbered from 101 in library order, so three libraries give
     * channels 101, 102 and 103 with ids ending folder_0 to folder_2. A server with no libraries
     * gets a single rule numbered 101 named after the server. Either way the pending server is
     * cleared and channels are rebuilt.
     */
    suspend fun buildChannelsByFolders(server: ServerConfig) {
        val libraries = fetchLibrariesForServer(server)
        if (libraries.isNotEmpty()) {
            libraries.forEachIndexed { index, library ->
                val rule = CustomChannelRule(
                    id = "rule_${server.id}_folder_$index",
                    number = 101 + index,
                    name = "${library.title} 24/7",
                    serverId = server.id,
                    libraryId = library.id,
                    playOrderMode = PlayOrderMode.SHUFFLE
                )
                // Rule ids depend only on the server id and index, so running this again for the
                // same server produces the same ids and the saved rules replace or extend earlier
                // ones by id.
                repository.saveChannelRule(rule)
            }
        } else {
            val fallbackRule = CustomChannelRule(
                id = "rule_${server.id}_main",
                number = 101,
                name = server.name + " Live",
                serverId = server.id,
                playOrderMode = PlayOrderMode.SHUFFLE
            )
            repository.saveChannelRule(fallbackRule)
        }
        _pendingOrganizationServer.value = null
        loadDataAndBuildChannels()
    }

    /**
     * Genres are collected across all cached media, deduplicated in first-seen order and capped at
     * 12, giving channels 101 to 112 at most. With no genres at all it falls back to folder
     * organization, which clears the pending server and rebuilds itself.
     */
    suspend fun buildChannelsByNetworks(server: ServerConfig) {
        val items = getOrFetchServerMedia(server)
        val genres = items.flatMap { it.genres }.distinct().take(12)
        if (genres.isNotEmpty()) {
            genres.forEachIndexed { index, genre ->
                val rule = CustomChannelRule(
                    id = "rule_${server.id}_network_$index",
                    number = 101 + index,
                    name = "$genre Network",
                    serverId = server.id,
                    genreFilter = genre,
                    playOrderMode = PlayOrderMode.SHUFFLE
                )
                repository.saveChannelRule(rule)
            }
            _pendingOrganizationServer.value = null
            loadDataAndBuildChannels()
        } else {
            buildChannelsByFolders(server)
        }
    }

    // EPG Navigation State Stabilizers
    private val _epgSelectedChannelIdx = MutableStateFlow(0)
    val epgSelectedChannelIdx: StateFlow<Int> = _epgSelectedChannelIdx.asStateFlow()

    private val _epgSelectedProgramIdx = MutableStateFlow(0)
    val epgSelectedProgramIdx: StateFlow<Int> = _epgSelectedProgramIdx.asStateFlow()

    /**
     * A new code is requested only when none is showing, so switching tabs back and forth keeps
     * the current code and its polling job alive.
     */
    fun setLoginServerType(type: ServerType) {
        _loginServerType.value = type
        if (type == ServerType.PLEX) {
            if (_plexPinCode.value == null) requestPlexPin()
        } else if (type == ServerType.JELLYFIN) {
            if (_jellyfinCode.value == null) requestJellyfinCode()
        }
    }

    /**
     * Cancels any running Plex poll first so an old PIN stops being checked. If the request
     * returns null the loading flag drops, no polling starts and the previous code value is left
     * as it was.
     */
    fun requestPlexPin() {
        plexPollingJob?.cancel()
        viewModelScope.launch {
            _isPlexLoading.value = true
            val pin = plexClient.requestPin(clientId)
            _isPlexLoading.value = false
            if (pin != null) {
                _plexPinCode.value = pin.code
                startPlexPolling(pin.id)
            }
        }
    }

    private var plexPollingJob: Job? = null
    /**
     * Waits 2.5 seconds before each poll and keeps polling until a non-empty token is returned;
     * the loop ends only with a token or when the job is cancelled by a new PIN request or by the
     * ViewModel scope.
     */
    private fun startPlexPolling(pinId: Long) {
        plexPollingJob?.cancel()
        plexPollingJob = viewModelScope.launch {
            delay(2500)
            var token = plexClient.pollPinStatus(pinId, clientId)
            while (token.isNullOrEmpty()) {
                delay(2500)
                token = plexClient.pollPinStatus(pinId, clientId)
            }
            
            // We received a valid token. Let's fetch all linked cloud servers accessible to this Plex.tv account!
            val discoveredServers = plexClient.fetchPlexServers(token, clientId)
            
            // All discovered servers are saved, but only the first is offered for organizing. When
            // none are found, a single server pointing at the Plex site is saved with the account
            // token and an id built from the PIN, so PIN 42 yields "plex_server_42".
            if (discoveredServers.isNotEmpty()) {
                // Save all discovered servers
                discoveredServers.forEach { server ->
                    repository.saveServer(server)
                }
                // Wait for user choice on which server to organize (trigger dialog)
                _plexPinCode.value = null
                // The code is cleared and the server list reloaded from the repository before the
                // pending server is set, so the choice dialog sees the newly saved servers.
                _servers.value = repository.getServers()
                _pendingOrganizationServer.value = discoveredServers.first()
                loadDataAndBuildChannels()
            } else {
                // Fallback to account-level token if no resources discovered
                val newServer = ServerConfig(
                    id = "plex_server_${pinId}",
                    name = "Plex Media Server",
                    serverType = ServerType.PLEX,
                    hostUrl = "https://plex.tv",
                    token = token,
                    isConnected = true
                )
                repository.saveServer(newServer)
                _plexPinCode.value = null
                _servers.value = repository.getServers()
                _pendingOrganizationServer.value = newServer
                loadDataAndBuildChannels()
            }
        }
    }

    /**
     * The host is read before launching, so editing the URL during the request does not affect
     * this attempt. A null reply is retried once after 1.2 seconds before giving up.
     */
    fun requestJellyfinCode() {
        jellyfinPollingJob?.cancel()
        val host = _jellyfinHostUrl.value
        viewModelScope.launch {
            _isJellyfinLoading.value = true
            var qc = jellyfinClient.initiateQuickConnect(host)
            if (qc == null) {
                // Retry once after a short delay
                delay(1200)
                qc = jellyfinClient.initiateQuickConnect(host)
            }
            _isJellyfinLoading.value = false
            if (qc != null) {
                _jellyfinCode.value = qc.code
                startJellyfinPolling(qc.serverUrl, qc.secret)
            }
        }
    }

    private var jellyfinPollingJob: Job? = null
    /**
     * Polls the server URL returned by Quick Connect rather than the typed host, with the same 2.5
     * second cadence and the same end condition as the Plex poll.
     */
    private fun startJellyfinPolling(hostUrl: String, secret: String) {
        jellyfinPollingJob?.cancel()
        jellyfinPollingJob = viewModelScope.launch {
            delay(2500)
            var token = jellyfinClient.pollQuickConnect(hostUrl, secret)
            while (token.isNullOrEmpty()) {
                delay(2500)
                token = jellyfinClient.pollQuickConnect(hostUrl, secret)
            }
            
            // Successfully authorized! Save the live Jellyfin server configuration.
            val newServer = ServerConfig(
                id = "jellyfin_${System.currentTimeMillis()}",
                name = "EvreRix Jellyfin Server",
                serverType = ServerType.JELLYFIN,
                hostUrl = hostUrl,
                token = token,
                isConnected = true
            )
            repository.saveServer(newServer)
            
            _jellyfinCode.value = null
            _servers.value = repository.getServers()
            
            // Auto-transition to channel building options dialog
            _pendingOrganizationServer.value = newServer
            loadDataAndBuildChannels()
        }
    }

    fun guideNavigateUp() {
        if (_epgSelectedChannelIdx.value > 0) {
            _epgSelectedChannelIdx.value -= 1
        }
    }

    /**
     * The upper limit is the last channel index, clamped to 0, so with five channels the cursor
     * stops at 4 and with none it stays at 0.
     */
    fun guideNavigateDown() {
        val max = (_channels.value.size - 1).coerceAtLeast(0)
        if (_epgSelectedChannelIdx.value < max) {
            _epgSelectedChannelIdx.value += 1
        }
    }

    fun guideNavigateLeft() {
        if (_epgSelectedProgramIdx.value > 0) {
            _epgSelectedProgramIdx.value -= 1
        }
    }

    fun guideNavigateRight() {
        _epgSelectedProgramIdx.value += 1
    }

    /**
     * Falls back to the first channel when the cursor points past the list, for example after a
     * rebuild leaves fewer channels. toggleEpg flips the flag, so the guide closes only because it
     * is open when a selection is made.
     */
    fun guideSelectActive() {
        val chs = _channels.value
        if (chs.isNotEmpty()) {
            val targetChannel = chs.getOrNull(_epgSelectedChannelIdx.value) ?: chs.first()
            tuneToChannel(targetChannel)
            toggleEpg() // Close EPG on selection
        }
    }

    fun setEpgSelection(chIdx: Int, progIdx: Int) {
        _epgSelectedChannelIdx.value = chIdx
        _epgSelectedProgramIdx.value = progIdx
    }

    // Reminders System State Management
    private val _reminders = MutableStateFlow<Set<String>>(emptySet())
    val reminders: StateFlow<Set<String>> = _reminders.asStateFlow()

    private val _reminderToast = MutableStateFlow<String?>(null)
    val reminderToast: StateFlow<String?> = _reminderToast.asStateFlow()

    /**
     * Builds a new set and assigns it, which is what makes the StateFlow emit the change. The
     * toast is cleared after three seconds only if it still names this program's title, so a newer
     * toast for a different title is left showing.
     */
    fun toggleReminder(program: Program) {
        val current = _reminders.value.toMutableSet()
        val pId = program.id
        if (current.contains(pId)) {
            current.remove(pId)
            _reminderToast.value = "Reminder removed for ${program.mediaItem.title}"
        } else {
            current.add(pId)
            _reminderToast.value = "🔔 Reminder set for ${program.mediaItem.title}"
        }
        _reminders.value = current
        
        // Auto-hide toast after 3 seconds
        viewModelScope.launch {
            delay(3000)
            if (_reminderToast.value?.contains(program.mediaItem.title) == true) {
                _reminderToast.value = null
            }
        }
    }

    /**
     * On success a connected copy is saved and that server's cached media is dropped so the
     * rebuild fetches it fresh; on failure nothing is saved or rebuilt. The when must cover every
     * ServerType, so a new type needs a branch here and in both fetch methods below.
     */
    suspend fun testAndSaveServer(config: ServerConfig): Boolean {
        val success = when (config.serverType) {
            ServerType.PLEX -> plexClient.testConnection(config)
            ServerType.JELLYFIN -> jellyfinClient.testConnection(config)
        }
        if (success) {
            val activeConfig = config.copy(isConnected = true)
            repository.saveServer(activeConfig)
            serverMediaCache.remove(activeConfig.id) // Clear possible older cache
            loadDataAndBuildChannels()
        }
        return success
    }

    /**
     * The cache entry is removed together with the stored server so a server later saved under the
     * same id does not reuse its old media.
     */
    fun deleteServer(serverId: String) {
        repository.deleteServer(serverId)
        serverMediaCache.remove(serverId)
        loadDataAndBuildChannels()
    }

    suspend fun fetchLibrariesForServer(config: ServerConfig): List<MediaLibrary> {
        return when (config.serverType) {
            ServerType.PLEX -> plexClient.fetchLibraries(config)
            ServerType.JELLYFIN -> jellyfinClient.fetchLibraries(config)
        }
    }

    internal suspend fun fetchMediaForServer(config: ServerConfig, libraryId: String? = null): List<MediaItem> {
        return when (config.serverType) {
            ServerType.PLEX -> plexClient.fetchMediaItems(config, libraryId, null)
            ServerType.JELLYFIN -> jellyfinClient.fetchMediaItems(config, libraryId, null)
        }
    }

    /**
     * Saving or deleting a rule persists it first and then rebuilds every channel, not just the
     * affected one.
     */
    fun saveChannelRule(rule: CustomChannelRule) {
        repository.saveChannelRule(rule)
        loadDataAndBuildChannels()
    }

    fun deleteChannelRule(ruleId: String) {
        repository.deleteChannelRule(ruleId)
        loadDataAndBuildChannels()
    }

    /**
     * Tuning always shows the on-screen display and restarts its five-second hide timer.
     */
    fun tuneToChannel(channel: Channel) {
        _activeChannel.value = channel
        triggerOsdTimeout()
    }

    /**
     * Wraps from the last channel to the first: with three channels and the tuned one at index 2,
     * the next is index 0. If the tuned channel is not in the list, index 0 is chosen.
     */
    fun channelUp() {
        val chs = _channels.value
        if (chs.isEmpty()) return
        val currentIndex = chs.indexOfFirst { it.id == _activeChannel.value?.id }
        val nextIndex = if (currentIndex >= 0) (currentIndex + 1) % chs.size else 0
        tuneToChannel(chs[nextIndex])
    }

    /**
     * Wraps from the first channel to the last: with three channels and index 0 tuned, the
     * previous is index 2. A tuned channel missing from the list also leads to the last one.
     */
    fun channelDown() {
        val chs = _channels.value
        if (chs.isEmpty()) return
        val currentIndex = chs.indexOfFirst { it.id == _activeChannel.value?.id }
        val prevIndex = if (currentIndex > 0) currentIndex - 1 else chs.size - 1
        tuneToChannel(chs[prevIndex])
    }

    private var osdTimerJob: Job? = null
    /**
     * Cancelling the previous timer means each call restarts the full five seconds, so repeated
     * channel changes keep the display visible.
     */
    fun triggerOsdTimeout() {
        _isOsdVisible.value = true
        osdTimerJob?.cancel()
        osdTimerJob = viewModelScope.launch {
            delay(5000)
            _isOsdVisible.value = false
        }
    }

    fun toggleEpg() {
        _isEpgOpen.value = !_isEpgOpen.value
    }

    fun toggleSettings() {
        _isSettingsOpen.value = !_isSettingsOpen.value
    }

    fun toggleChannelBuilder() {
        _isChannelBuilderOpen.value = !_isChannelBuilderOpen.value
    }

    /**
     * When cached channels exist, they and the saved servers and rules are shown without starting
     * a rebuild. Otherwise the placeholder channels are shown at once and a full build is started.
     * A Plex PIN is requested on every startup in both cases.
     */
    init {
        val cachedChannels = repository.getCachedChannels()
        if (cachedChannels.isNotEmpty()) {
            _channels.value = cachedChannels
            _activeChannel.value = cachedChannels.first()
            _servers.value = repository.getServers()
            _customRules.value = repository.getChannelRules()
        } else {
            // Seed with default 24/7 broadcast channels instantly so grid is not empty
            seedInitialDefaultChannels()
            loadDataAndBuildChannels()
        }
        
        // Auto-request initial Plex OAuth PIN Code on application startup
        requestPlexPin()
    }
}

/*
 * Shows either a login screen or a full-screen player with stacked overlays, all driven by state
 * flows on a single MainViewModel. MainActivity intercepts remote key presses before normal
 * dispatch and turns them into view model calls, reading the same flows that MainScreen collects
 * as Compose state. MainScreen recomposes whenever any collected flow changes and gates everything
 * on the server list: with no servers only the login screen is composed. With servers, the video
 * player or a placeholder fills the screen, and the OSD, guide, settings, channel builder,
 * organization and progress overlays are layered over it, each handed its own open or visible
 * flag.
 */
package com.evrerix.neemovod

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TvOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.ui.MainViewModel
import com.evrerix.neemovod.ui.components.BuildingProgressOverlay
import com.evrerix.neemovod.ui.components.ChannelBuilderModal
import com.evrerix.neemovod.ui.components.ChannelOSD
import com.evrerix.neemovod.ui.components.ChannelOrganizationModal
import com.evrerix.neemovod.ui.components.EPGGuideSheet
import com.evrerix.neemovod.ui.components.LoginScreen
import com.evrerix.neemovod.ui.components.SettingsModal
import com.evrerix.neemovod.ui.player.VideoPlayer
import com.evrerix.neemovod.ui.theme.DarkBackground
import com.evrerix.neemovod.ui.theme.DarkSurface
import com.evrerix.neemovod.ui.theme.NeonCyan
import com.evrerix.neemovod.ui.theme.TextPrimary
import com.evrerix.neemovod.ui.theme.TextSecondary

/**
 * Hosts MainScreen and hands the remote's keys to the view model while the channels are on screen
 * (a server exists and no settings, builder or organize sheet is open).
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the instance to the activity, so it survives configuration
     * changes, and the same object is passed to MainScreen, which keeps key handling and the UI
     * reading one set of flows.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen(viewModel) }
    }

    /**
     * Key events reach this before the focused view, so mapped keys are handled here and never
     * reach Compose. It returns true for a consumed key and otherwise defers to the default
     * dispatch. For example, with the guide open, DPAD_UP calls guideNavigateUp and is consumed;
     * with the guide closed, BACK has no mapping and falls through to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val vm = viewModel
        // Flows are read through .value at the moment of the key press. While a settings, builder
        // or organize sheet is open, or before any server exists, no key is intercepted and all of
        // them take the default dispatch path.
        val onChannels = vm.servers.value.isNotEmpty() && !vm.isSettingsOpen.value &&
            !vm.isChannelBuilderOpen.value && vm.pendingOrganizationServer.value == null
        // Only ACTION_DOWN is mapped, so the matching ACTION_UP of a handled key still goes to
        // super. A held key produces repeated ACTION_DOWN events, and each one fires the action
        // again, for example stepping several channels.
        if (event.action == KeyEvent.ACTION_DOWN && onChannels) {
            // Each branch yields a function reference bound to vm. A null result means the key is
            // not mapped in the current mode.
            val action: (() -> Unit)? = if (vm.isEpgOpen.value) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> vm::guideNavigateUp
                    KeyEvent.KEYCODE_DPAD_DOWN -> vm::guideNavigateDown
                    KeyEvent.KEYCODE_DPAD_LEFT -> vm::guideNavigateLeft
                    KeyEvent.KEYCODE_DPAD_RIGHT -> vm::guideNavigateRight
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> vm::guideSelectActive
                    // BACK is consumed while the guide is open and routed to toggleEpg, the same
                    // call DPAD_LEFT makes to open it, so it never reaches the activity's default
                    // back handling in this mode.
                    KeyEvent.KEYCODE_BACK -> vm::toggleEpg
                    else -> null
                }
            } else {
                // With the guide closed, BACK is deliberately absent, so it falls through to the
                // default dispatch.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> vm::toggleEpg
                    KeyEvent.KEYCODE_DPAD_RIGHT -> vm::toggleSettings
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> vm::channelUp
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> vm::channelDown
                    // Center and Enter call the same method as a tap on the player or the
                    // placeholder.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> vm::triggerOsdTimeout
                    else -> null
                }
            }
            // Keys left unmapped fall through to the default dispatch below.
            if (action != null) {
                action()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}

/**
 * Renders the whole UI from MainViewModel state. User actions from each overlay go back as view
 * model calls rather than changing any local state.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    val context = LocalContext.current

    // The server list both gates the login screen and feeds the settings and builder overlays.
    val servers by viewModel.servers.collectAsState()
    val activeChannel by viewModel.activeChannel.collectAsState()
    val channels by viewModel.channels.collectAsState()
    val customRules by viewModel.customRules.collectAsState()
    val isOsdVisible by viewModel.isOsdVisible.collectAsState()
    val isEpgOpen by viewModel.isEpgOpen.collectAsState()
    val isSettingsOpen by viewModel.isSettingsOpen.collectAsState()
    val isChannelBuilderOpen by viewModel.isChannelBuilderOpen.collectAsState()
    val isBuildingChannels by viewModel.isBuildingChannels.collectAsState()
    val buildingProgressMessage by viewModel.buildingProgressMessage.collectAsState()
    // A non-null value doubles as the organization modal's visibility, and it also suppresses key
    // interception in MainActivity.
    val pendingOrganizationServer by viewModel.pendingOrganizationServer.collectAsState()
    // These guide indices are the same state that the D-pad guide navigation in MainActivity
    // moves, so touch hover and remote navigation share one selection.
    val epgSelectedChannelIdx by viewModel.epgSelectedChannelIdx.collectAsState()
    val epgSelectedProgramIdx by viewModel.epgSelectedProgramIdx.collectAsState()
    
    // This is the source the guide reads to mark reminder state on cells.
    val reminders by viewModel.reminders.collectAsState()
    val reminderToast by viewModel.reminderToast.collectAsState()

    // Show toast when a reminder alarm is triggered
    LaunchedEffect(reminderToast) {
        // The effect reruns only when reminderToast changes. Because the flow conflates equal
        // values, the same message twice in a row shows only one toast. A null value shows
        // nothing.
        reminderToast?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Login state is collected before the early return so the login screen always has current
    // values.
    val loginServerType by viewModel.loginServerType.collectAsState()
    val plexPinCode by viewModel.plexPinCode.collectAsState()
    val isPlexLoading by viewModel.isPlexLoading.collectAsState()
    val jellyfinCode by viewModel.jellyfinCode.collectAsState()
    val isJellyfinLoading by viewModel.isJellyfinLoading.collectAsState()

    // Show LoginScreen directly if no servers configured
    if (servers.isEmpty()) {
        // Returning after the login screen means the player and every overlay are left out of
        // composition until at least one server exists.
        LoginScreen(
            selectedServerType = loginServerType,
            onSelectServerType = { viewModel.setLoginServerType(it) },
            plexPinCode = plexPinCode,
            isPlexLoading = isPlexLoading,
            onRequestPlexPin = { viewModel.requestPlexPin() },
            jellyfinCode = jellyfinCode,
            isJellyfinLoading = isJellyfinLoading,
            onRequestJellyfinCode = { viewModel.requestJellyfinCode() }
        )
        return
    }

    // The stream URL comes from the current program's media item. Any null along the chain leaves
    // streamUrl null.
    val activeProgram = activeChannel?.currentProgram
    val streamUrl = activeProgram?.mediaItem?.streamUrl
    // A missing program gives an offset of 0L, so playback starts from the beginning. Otherwise
    // the program's elapsedMs() is passed to the player as the start position.
    val startOffsetMs = activeProgram?.elapsedMs() ?: 0L

    // Children are drawn in declaration order, so later overlays sit on top: the progress overlay
    // covers everything, and the video or placeholder is at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Fullscreen Video Player or Placeholder background
        if (!streamUrl.isNullOrEmpty()) {
            // The player is used only when the URL is non-null and non-empty. A null program, a
            // null media item or an empty URL selects the placeholder instead.
            VideoPlayer(
                url = streamUrl,
                startOffsetMs = startOffsetMs,
                onTap = {
                    viewModel.triggerOsdTimeout()
                }
            )
        } else {
            // Placeholder shown when there is no playable stream
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        // Tapping the placeholder behaves like tapping the player and like
                        // pressing Center on the remote.
                        viewModel.triggerOsdTimeout()
                    }
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder offers on-screen buttons for the guide and settings, for use
                // when no remote is at hand.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.TvOff,
                        contentDescription = null,
                        modifier = Modifier.padding(16.dp),
                        tint = TextSecondary
                    )
                    Text(
                        text = "NO ACTIVE CHANNEL STREAM",
                        color = TextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Spacers set fixed vertical gaps between the message lines and the button
                    // row.
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Use D-pad remote buttons or tap screen to open Channel Guide & Settings.",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    
                    // The larger gap separates the message text from the buttons.
                    Spacer(modifier = Modifier.height(20.dp))
                    
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Calls the same toggle as DPAD_LEFT, which the arrow in its label
                        // reflects.
                        Button(
                            onClick = { viewModel.toggleEpg() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = NeonCyan,
                                contentColor = DarkBackground
                            ),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            // The left arrow matches the D-pad key that opens the guide.
                            Text(
                                text = "◄ GUIDE",
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp
                            )
                        }
                        
                        // Calls the same toggle as DPAD_RIGHT on the remote.
                        Button(
                            onClick = { viewModel.toggleSettings() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = DarkSurface,
                                contentColor = TextPrimary
                            ),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            // The right arrow matches the D-pad key that opens settings.
                            Text(
                                text = "► SETTINGS",
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }

        // Channel Overlay Display (OSD)
        ChannelOSD(
            isVisible = isOsdVisible,
            activeChannel = activeChannel,
            onSwitchChannel = { viewModel.channelUp() },
            onSwitchChannelDown = { viewModel.channelDown() },
            onToggleEpg = { viewModel.toggleEpg() },
            onToggleSettings = { viewModel.toggleSettings() }
        )

        // Electronic Program Guide Grid Sheet
        EPGGuideSheet(
            isOpen = isEpgOpen,
            channels = channels,
            selectedChannelIdx = epgSelectedChannelIdx,
            selectedProgramIdx = epgSelectedProgramIdx,
            reminders = reminders,
            onToggleReminder = { viewModel.toggleReminder(it) },
            onHoverCell = { c, p -> viewModel.setEpgSelection(c, p) },
            onSelectChannel = { channel -> viewModel.tuneToChannel(channel) },
            onDismiss = { viewModel.toggleEpg() }
        )

        // Settings & Server Management Modal
        SettingsModal(
            isOpen = isSettingsOpen,
            servers = servers,
            onTestAndSave = { viewModel.testAndSaveServer(it) },
            onDeleteServer = { viewModel.deleteServer(it) },
            onOpenChannelBuilder = { viewModel.toggleChannelBuilder() },
            onClose = { viewModel.toggleSettings() }
        )

        // Channel Builder Modal
        ChannelBuilderModal(
            isOpen = isChannelBuilderOpen,
            servers = servers,
            customRules = customRules,
            onFetchLibraries = { viewModel.fetchLibrariesForServer(it) },
            onSaveChannel = { viewModel.saveChannelRule(it) },
            onDeleteChannel = { viewModel.deleteChannelRule(it) },
            onClose = { viewModel.toggleChannelBuilder() }
        )

        // Organization Type Selection Modal (Folders vs Networks)
        ChannelOrganizationModal(
            server = pendingOrganizationServer,
            onChooseFolders = { pendingOrganizationServer?.let { viewModel.buildChannelsByFolders(it) } },
            onChooseNetworks = { pendingOrganizationServer?.let { viewModel.buildChannelsByNetworks(it) } }
        )

        // Global Progress Modal Overlay
        BuildingProgressOverlay(
            isVisible = isBuildingChannels,
            message = buildingProgressMessage
        )
    }
}

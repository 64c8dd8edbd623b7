package com.evrerix.neemovod.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.Program

// Colors
internal val GlassNavyBackground = Color(0xFC020816)
internal val GlassHeaderNavy = Color(0xF008152E)
internal val GlassCellNavy = Color(0xF00D2146)
private val YellowGold = Color(0xFFFFDC00)
internal val LightCyanBlue = Color(0xFF00D2FF)
private val GlassBorder = Color(0x6000C8FF)
private val RedButton = Color(0xFFFF3B30)
private val GreenButton = Color(0xFF34C759)
private val BlueButton = Color(0xFF007AFF)

@Composable
fun EPGGuideSheet(
  isOpen: Boolean,
  channels: List<Channel>,
  selectedChannelIdx: Int,
  selectedProgramIdx: Int,
  reminders: Set<String>,
  onToggleReminder: (Program) -> Unit,
  onHoverCell: (channelIdx: Int, programIdx: Int) -> Unit,
  onSelectChannel: (Channel) -> Unit,
  onDismiss: () -> Unit
) {
  // Once the fade-out finishes, the content leaves composition, so its remembered state resets on
  // reopen.
  AnimatedVisibility(
    visible = isOpen,
    enter = fadeIn(),
    exit = fadeOut()
  ) {
    // Arguments are positional, and onDismiss comes before onHoverCell here, unlike this
    // function's own parameter order, so keep them matched to EPGGuideSheetContent.
    EPGGuideSheetContent(channels, selectedChannelIdx, selectedProgramIdx, reminders, onToggleReminder, onDismiss, onHoverCell, onSelectChannel)
  }
}

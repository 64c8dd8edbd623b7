/*
 * Shows a bar at the bottom of the player for the active channel, fading in and out with
 * isVisible. It reads the channel's number, name and current program, and it asks the program for
 * its progress and remaining seconds. The four buttons only pass taps to the caller's callbacks,
 * so channel switching and panel toggling all happen outside this code.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.ui.theme.darkSurface
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.neonCyan
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary

/**
 * Bottom bar over the player: the active channel's number and name, its current program with
 * progress and minutes left, and the channel, guide and settings actions.
 */
@Composable
fun ChannelOSD(
    isVisible: Boolean,
    activeChannel: Channel?,
    onSwitchChannel: () -> Unit,
    onSwitchChannelDown: () -> Unit,
    onToggleEpg: () -> Unit,
    onToggleSettings: () -> Unit
) {
    // The bar appears only when it is asked for and a channel is present, so a null channel keeps
    // it hidden even when isVisible is true.
    AnimatedVisibility(visible = isVisible && activeChannel != null, enter = fadeIn(), exit = fadeOut()) {
        // The content can still compose while it fades out after activeChannel has turned null, so
        // it checks again and draws nothing instead of reading a null channel.
        val channel = activeChannel ?: return@AnimatedVisibility
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The first padding gives the outer margin before clipping and border shape the bar,
            // and the second padding, applied after the border, insets the content inside the
            // rounded frame.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(GlassHeaderNavy)
                    .border(1.dp, glassmorphismBorder, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(channel.number.toString(), color = neonCyan, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(16.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(channel.name, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Without a current program the column shows only the channel name, with no
                    // title, progress bar or time.
                    val program = channel.currentProgram
                    if (program != null) {
                        // Episodes read as "Series - Title", and items without a series name show
                        // the title alone, cut to one line with an ellipsis.
                        Text(
                            text = program.mediaItem.seriesName?.let { "$it - ${program.mediaItem.title}" } ?: program.mediaItem.title,
                            color = textSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(6.dp))
                        // Progress is passed as a lambda, so it is read when the indicator draws
                        // rather than each time this code composes.
                        LinearProgressIndicator(
                            progress = { program.currentProgress() },
                            modifier = Modifier.fillMaxWidth().height(4.dp),
                            color = neonCyan,
                            trackColor = Color.White.copy(alpha = 0.2f)
                        )
                        // When remainingSeconds returns a whole number the division truncates, so
                        // 119 seconds left reads as 1 min and anything under 60 seconds reads as 0
                        // min.
                        Text("${program.remainingSeconds() / 60} min left", color = textSecondary, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.width(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The up and down buttons call separate callbacks, and what each of them
                    // switches to is decided by the caller.
                    OsdButton("CH ▲", onSwitchChannel)
                    OsdButton("CH ▼", onSwitchChannelDown)
                    OsdButton("GUIDE", onToggleEpg)
                    OsdButton("SETTINGS", onToggleSettings)
                }
            }
        }
    }
}

/**
 * Gives the four bar buttons one look: a dark surface fill and a 12 sp bold label in the primary
 * text colour.
 */
@Composable
private fun OsdButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = darkSurface, contentColor = textPrimary)
    ) {
        Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

package com.evrerix.neemovod.ui.components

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.ui.theme.PlexOrange
import com.evrerix.neemovod.ui.theme.TextPrimary
import com.evrerix.neemovod.ui.theme.TextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val GlassHeaderNavy = Color(0xF008152E)
private val YellowGold = Color(0xFFFFDC00)
internal val LightCyanBlue = Color(0xFF00D2FF)
private val GlassBorder = Color(0x6000C8FF)

// Banner that presents the focused channel and its current program,
// with poster, badges, reminder state and date.
@Composable
fun TiviMateProgramBanner(
    focusedChannel: Channel?,
    focusedProgram: Program?,
    reminders: Set<String>,
    onToggleReminder: (Program) -> Unit,
    onDismiss: () -> Unit
) {
    // Both formatters are remembered so they are built once per composition rather than on every
    // recomposition. As a result, the default locale and time zone in force when the banner first
    // composes stay in use until it leaves composition.
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val dateFormatter = remember { SimpleDateFormat("EEE dd MMM  HH:mm", Locale.getDefault()) }

    Box(
        modifier = Modifier.fillMaxWidth().height(175.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(GlassHeaderNavy)
            .border(1.5.dp, GlassBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            
            // Preview frame (left)
            Box(
                modifier = Modifier.size(280.dp, 155.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black)
                    .border(2.dp, LightCyanBlue, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                val posterUrl = focusedProgram?.mediaItem?.posterUrl
                val backdropUrl = focusedProgram?.mediaItem?.backdropUrl
                // The poster is preferred and fitted whole, since it is usually taller than this
                // 280×155 frame. The backdrop is cropped to fill the frame. Empty strings count as
                // absent and fall through to the icon.
                if (posterUrl != null && posterUrl.isNotEmpty()) {
                    AsyncImage(
                        model = posterUrl,
                        contentDescription = "Preview",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else if (backdropUrl != null && backdropUrl.isNotEmpty()) {
                    AsyncImage(
                        model = backdropUrl,
                        contentDescription = "Preview",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Default.Movie, contentDescription = null, modifier = Modifier.size(54.dp), tint = LightCyanBlue)
                }
            }

            Spacer(Modifier.width(18.dp))

            // Text description column (right)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                // Row 1: channel name, server details, current time and exit button
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no focused channel, this placeholder name keeps the header row from
                        // collapsing.
                        Text(text = focusedChannel?.name ?: "EvreRix VOD Channel", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        
                        Spacer(Modifier.width(12.dp))
                        
                        // Server type tag
                        Text(
                            text = "• " + (focusedChannel?.serverType?.name ?: "LIVE"),
                            color = if (focusedChannel?.serverType == ServerType.PLEX) PlexOrange else LightCyanBlue,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(Modifier.width(12.dp))
                        
                        // Quality badge
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(LightCyanBlue.copy(alpha = 0.25f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text("1080p HD", color = LightCyanBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }

                        // Reminders are matched by program id. The badge needs a focused program,
                        // so it never shows while nothing is focused.
                        if (focusedProgram != null && reminders.contains(focusedProgram.id)) {
                            Spacer(Modifier.width(10.dp))
                            // Reminder badge
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(YellowGold)
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text("🔔 REMINDER SET", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Current date and time
                        Text(
                            text = dateFormatter.format(java.util.Date()).uppercase(),
                            color = YellowGold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(Modifier.width(12.dp))

                        // The button only forwards to onDismiss; hiding the banner is left to the
                        // caller.
                        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "Exit Guide", tint = ErrorRed)
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))

                // Program details
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The series name outranks the item title here, because for series the title
                    // appears instead on the episode line below.
                    val title = focusedProgram?.mediaItem?.seriesName ?: focusedProgram?.mediaItem?.title ?: "Live Program"
                    Text(
                        text = title,
                        color = YellowGold,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(Modifier.height(2.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val series = focusedProgram?.mediaItem?.seriesName
                        // The presence of seriesName alone decides between the episode line and
                        // the movie line. A missing season or episode shows as 1, and a missing
                        // title leaves the line ending in "- ". For example, season 2, episode 5,
                        // title "Pilot" gives "S2 Ep5 - Pilot".
                        val episodeTitle = if (series != null) {
                            "S" + (focusedProgram?.mediaItem?.seasonNumber ?: 1) + " Ep" + (focusedProgram?.mediaItem?.episodeNumber ?: 1) + " - " + (focusedProgram?.mediaItem?.title ?: "")
                        } else {
                            if (focusedProgram?.mediaItem?.year != null) {
                                "${focusedProgram?.mediaItem?.year} • Movie"
                            } else {
                                "Movie"
                            }
                        }
                        Text(
                            text = episodeTitle,
                            color = LightCyanBlue,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        
                        if (focusedProgram != null) {
                            Spacer(Modifier.width(12.dp))
                            // Compact range + minutes left text
                            val startText = timeFormatter.format(Date(focusedProgram.startTimeMs))
                            val endText = timeFormatter.format(Date(focusedProgram.endTimeMs))
                            // Integer division truncates, so 119 seconds left shows "1 min" and
                            // anything under 60 seconds shows "0 min".
                            val mins = focusedProgram.remainingSeconds() / 60
                            Text(
                                text = "($startText — $endText   $mins min remaining)",
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }

                    val summary = focusedProgram?.mediaItem?.summary
                    // The spacer sits inside the check so that an absent or empty summary leaves
                    // no extra gap below the episode line.
                    if (summary != null && summary.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = summary,
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 18.sp,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

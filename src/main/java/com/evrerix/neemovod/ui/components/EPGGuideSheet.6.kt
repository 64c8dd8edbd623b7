package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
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
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.textPrimary

internal val GlassCellNavy = Color(0xF00D2146) // Translucent blue navy

private val YellowGold = Color(0xFFFFDC00)

internal val LightCyanBlue = Color(0xFF00D2FF)

@Composable
fun TiviMateProgramGridCell(
    program: Program,
    isFirst: Boolean,
    isFocused: Boolean,
    isReminderSet: Boolean,
    onHover: () -> Unit,
    onSelect: () -> Unit
) {
    val durationMs = program.endTimeMs - program.startTimeMs
    // Whole minutes are clamped to 15..180, and the width below is floored at 150dp. So anything
    // under about 29 minutes, including a negative span, gets 150dp (15 × 5.2 = 78dp), 60 minutes
    // gives 312dp, and anything over 3 hours caps at 936dp.
    val durationMin = (durationMs / 60000L).coerceIn(15L, 180L)
    // Glassmorphic cell layout computing width based on duration (approx 5.2dp per minute like TiviMate)
    val cellWidth = (durationMin * 5.2f).dp.coerceAtLeast(150.dp)

    val bgColor = if (isFocused) LightCyanBlue else GlassCellNavy
    // Focused cells flip to dark text on the cyan fill, and unfocused cells keep the theme text on
    // navy.
    val textColor = if (isFocused) Color(0xFF020A1A) else textPrimary
    val subTextColor = if (isFocused) Color(0xFF020A1A).copy(alpha = 0.85f) else LightCyanBlue

    // The end padding comes before clip and background, so the 4dp gap to the next cell stays
    // unpainted but still counts toward cellWidth.
    Box(
        modifier = Modifier
            .width(cellWidth)
            .height(54.dp)
            .padding(end = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .border(
                if (isFocused) 3.dp else 1.dp,
                if (isFocused) Color.White else glassmorphismBorder,
                RoundedCornerShape(6.dp)
            )
            .clickable {
                // A click reports hover before select, so the cell becomes the focused one before
                // the selection handler runs.
                onHover()
                onSelect()
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween keeps the text block at the top and pushes the progress bar to the bottom.
        // Only a cell with isFirst set draws that bar.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Name/Title
            val titleDisplay = program.mediaItem.seriesName ?: program.mediaItem.title
            // A non-null seriesName alone marks an episode. Missing season or episode numbers fall
            // back to 1, so they show as "S1 Ep1".
            val subtitleDisplay = if (program.mediaItem.seriesName != null) {
                val season = program.mediaItem.seasonNumber ?: 1
                val episode = program.mediaItem.episodeNumber ?: 1
                "S$season Ep$episode - ${program.mediaItem.title}"
            } else if (program.mediaItem.year != null) {
                "${program.mediaItem.year} • Movie"
            } else {
                "Movie"
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Top label
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The spacer is only added with the icon, so titles without a reminder stay
                    // flush to the start edge.
                    if (isReminderSet) {
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = "Reminder",
                            modifier = Modifier.size(12.dp),
                            tint = YellowGold
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    Text(
                        text = titleDisplay,
                        color = textColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Text(
                    text = subtitleDisplay,
                    color = subTextColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Bottom progress bar
            if (isFirst) {
                // Draw progress indicator
                LinearProgressIndicator(
                    progress = { program.currentProgress() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.5.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = if (isFocused) Color(0xFF020A1A) else YellowGold,
                    trackColor = Color.White.copy(alpha = 0.2f)
                )
            }
        }
    }
}

/*
 * Draws a TV-style program guide sheet and the pieces it is built from: a category chip row, a
 * banner for the focused channel and program, a half-hour time header, one row of program cells
 * per channel, and a legend of colored remote keys. EPGGuideSheet fades the sheet in and out and
 * hands every input on to EPGGuideSheetContent. The only state held here is remembered date
 * formatters. Focus comes from the caller as a channel index and a program index, and rows report
 * taps back through onSelectChannel and onHoverCell so the caller can move that focus. Reminders
 * are a set of program ids checked with contains to pick badges, icons and cell colors, and
 * changes go out only through onToggleReminder.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.tv.material3.Border
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.SelectableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage
import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.ui.theme.PlexOrange
import com.evrerix.neemovod.ui.theme.TextPrimary
import com.evrerix.neemovod.ui.theme.TextSecondary
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Colors
internal val GlassNavyBackground = Color(0xFC020816)
/**
 * The internal colors can be used by other files in the same module, while the private ones are
 * reachable only from this file.
 */
internal val GlassHeaderNavy = Color(0xF008152E)
internal val GlassCellNavy = Color(0xF00D2146)
private val YellowGold = Color(0xFFFFDC00)
internal val LightCyanBlue = Color(0xFF00D2FF)
private val GlassBorder = Color(0x6000C8FF)
private val RedButton = Color(0xFFFF3B30)
private val GreenButton = Color(0xFF34C759)
private val BlueButton = Color(0xFF007AFF)
/**
 * ThemeCyan and LightCyanBlue hold the same ARGB value, so changing one alone makes the category
 * chips and the guide accents drift apart.
 */
internal val ThemeCyan = Color(0xFF00D2FF)
internal val ThemeNavyMedium = Color(0xFF13264A)
internal val ThemeNavyDeep = Color(0xFF020A1A)
internal val ThemeNavyLight = Color(0xFF2E4A7A)
internal val ErrorRed = Color(0xFFFF5252)
internal val CyanAccent = Color(0xFF18FFFF)

/**
 * Shows the guide only while isOpen is true. The caller owns every value here, so opening,
 * closing, focus moves and reminder changes all happen by recomposing with new arguments.
 */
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
  // AnimatedVisibility keeps the content composed during the fade-out and removes it only after
  // the exit animation ends, so the sheet stays on screen briefly after isOpen becomes false.
  AnimatedVisibility(
    visible = isOpen,
    enter = fadeIn(),
    exit = fadeOut()
  ) {
    // The callbacks are passed positionally in a different order from this function's own
    // parameters (onDismiss before onHoverCell and onSelectChannel), so any change to either
    // signature must keep these positions matched.
    EPGGuideSheetContent(channels, selectedChannelIdx, selectedProgramIdx, reminders, onToggleReminder, onDismiss, onHoverCell, onSelectChannel)
  }
}

/**
 * Draws a horizontal row of genre chips and highlights the chip whose label equals
 * selectedCategory; a tap reports that chip's label through onSelectCategory.
 */
@Composable
fun TiviMateCategoryBar(
    selectedCategory: String,
    onSelectCategory: (String) -> Unit
) {
    // The labels are fixed and double as the values passed back. A selectedCategory that matches
    // none of them, including one that differs only in case, leaves every chip unhighlighted.
    val categories = listOf(
        "ALL CHANNELS", "MOVIES", "TV SHOWS", "ACTION", "COMEDY", "CRIME", "DRAMA", "HORROR", "MOTOR", "SCI-FI", "THRILLER", "ANIMATION", "DOCUMENTARY", "KIDS"
    )
    
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(categories) { category ->
            val isSelected = category == selectedCategory
            // Unfocused colors depend only on selection: the selected chip is cyan with dark text,
            // and the others are medium navy with white text.
            val backgroundColor = if (isSelected) ThemeCyan else ThemeNavyMedium
            val textColor = if (isSelected) ThemeNavyDeep else Color.White
            
            // The TV Surface swaps to the focused* colors while the D-pad is on a chip. A selected
            // chip keeps the same cyan in both states, and an unselected one turns lighter navy
            // when focused. The border follows the same cyan-or-light-navy choice.
            Surface(
                selected = isSelected,
                onClick = { onSelectCategory(category) },
                shape = SelectableSurfaceDefaults.shape(
                    shape = RoundedCornerShape(16.dp)
                ),
                colors = SelectableSurfaceDefaults.colors(
                    containerColor = backgroundColor,
                    focusedContainerColor = if (isSelected) ThemeCyan else ThemeNavyLight,
                    contentColor = textColor,
                    focusedContentColor = if (isSelected) ThemeNavyDeep else Color.White
                ),
                border = SelectableSurfaceDefaults.border(
                    border = Border(
                        border = BorderStroke(
                            width = 2.dp,
                            color = if (isSelected) ThemeCyan else ThemeNavyLight
                        )
                    )
                )
            ) {
                // The explicit fontSize and letterSpacing override the matching values from the
                // labelSmall style.
                androidx.tv.material3.Text(
                    text = category,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}

/**
 * Fills its parent with a logo image, or with the channel's initials when there is no logo, on a
 * background that turns cyan-tinted when isFocused is true.
 */
@Composable
private fun LogoSlot(channel: Channel, isFocused: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (isFocused) ThemeCyan.copy(alpha = 0.25f) else ThemeNavyDeep.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // Only a non-empty logo string is handed to the image loader, so an empty logo goes
        // straight to the text fallback instead of a failed load.
        if (channel.logo.isNotEmpty()) {
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // The fallback text is the first two characters of the name in upper case, so a name
            // such as "news" shows "NE". A one-character name shows one character, and an empty
            // name shows nothing.
            androidx.tv.material3.Text(
                text = channel.name.take(2).uppercase(),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
                color = if (isFocused) ThemeCyan else Color.Gray
            )
        }
    }
}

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
    // Both formatters are remembered, so each is built once for this call site and keeps the
    // default Locale from its first composition. The first formats program start and end times,
    // and the second formats the header date.
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val dateFormatter = remember { SimpleDateFormat("EEE dd MMM  HH:mm", Locale.getDefault()) }

    // The banner has a fixed height of 175dp with 14dp padding, so the text column below must fit:
    // the title is capped at one line and the summary at three.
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
                // The preview picks its image in order: a non-empty poster shown whole with Fit,
                // then a non-empty backdrop cropped to fill the 280x155 frame, then a Movie icon
                // when both are null or empty or there is no program.
                val posterUrl = focusedProgram?.mediaItem?.posterUrl
                val backdropUrl = focusedProgram?.mediaItem?.backdropUrl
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
                        // With no focused channel, the name falls back to a fixed label so the row
                        // keeps its layout.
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
                            // The quality badge text is a constant and does not come from the
                            // channel or program.
                            Text("1080p HD", color = LightCyanBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }

                        // The reminder badge appears only when a program is focused and its id is
                        // in reminders, so toggling a reminder shows or hides it on the next
                        // recomposition.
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
                            text = dateFormatter.format(Date()).uppercase(),
                            color = YellowGold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(Modifier.width(12.dp))

                        // The close button only calls onDismiss. Hiding the sheet depends on the
                        // caller setting isOpen to false.
                        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "Exit Guide", tint = ErrorRed)
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))

                // Program details
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The headline prefers the series name, then the item title, then "Live
                    // Program" when there is no program.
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
                        // Series items show season and episode, each defaulting to 1, before the
                        // episode title; for example, a null season, episode 4 and title "Pilot"
                        // give "S1 Ep4 - Pilot". Non-series items show "<year> • Movie", or just
                        // "Movie" when the year is null.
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
                        
                        // The time range and remaining minutes are drawn only when a program is
                        // focused, because they need its start and end times.
                        if (focusedProgram != null) {
                            Spacer(Modifier.width(12.dp))
                            // Compact range + minutes left text
                            val startText = timeFormatter.format(Date(focusedProgram.startTimeMs))
                            val endText = timeFormatter.format(Date(focusedProgram.endTimeMs))
                            // remainingSeconds() is divided by 60 to turn seconds into the minutes
                            // shown, and this value is also fixed at the time of the latest
                            // recomposition.
                            val mins = focusedProgram.remainingSeconds() / 60
                            Text(
                                text = "($startText — $endText   $mins min remaining)",
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }

                    val summary = focusedProgram?.mediaItem?.summary
                    // The summary and its spacer are skipped when the summary is null or empty, so
                    // the details column closes up instead of leaving a gap.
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

/**
 * Draws the row above the channel grid: a 170dp date badge that lines up with the 170dp
 * channel-name boxes, then eight half-hour time labels.
 */
@Composable
fun TiviMateTimeGridHeader() {
    // The current time is read once per composition and shared by the date badge and all slots, so
    // every label is computed from the same instant.
    val currentTime = System.currentTimeMillis()
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val dateFormat = remember { SimpleDateFormat("EEE, d MMM, HH:mm", Locale.getDefault()) }
    
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Date Badge
        Box(
            modifier = Modifier
                .width(170.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(GlassHeaderNavy)
                .border(1.dp, glassmorphismBorder, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = dateFormat.format(Date(currentTime)),
                color = LightCyanBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 10.dp)
            )
        }
        
        Spacer(Modifier.width(6.dp))
        
        // Half-hour slots starting from now
        LazyRow(modifier = Modifier.weight(1f)) {
            // Slot i is i × 30 minutes after now; for example, i = 3 adds 5,400,000 ms (90
            // minutes). Slots 0 to 7 therefore cover the next three and a half hours, and the slot
            // times are not rounded to the half hour.
            items(8) { i ->
                val timeVal = currentTime + (i * 30 * 60 * 1000L)
                var timeStr = timeFormat.format(Date(timeVal))
                // The first slot is labelled "NOW (HH:mm)" and drawn in yellow, which marks where
                // the current time falls.
                if (i == 0) timeStr = "NOW ($timeStr)"
                
                Box(
                    modifier = Modifier
                        .width(160.dp)
                        .height(30.dp)
                        .padding(end = 4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(GlassHeaderNavy)
                        .border(1.dp, glassmorphismBorder, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = timeStr,
                        color = if (i == 0) YellowGold else textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Draws one guide row: a clickable channel-name box, then a horizontal list of program cells. The
 * row is highlighted when isRowSelected is true, and the cell at selectedProgramIdx is highlighted
 * only inside that row.
 */
@Composable
fun TiviMateChannelRow(
    channel: Channel,
    isRowSelected: Boolean,
    selectedProgramIdx: Int,
    reminders: Set<String>,
    onSelectChannel: () -> Unit,
    onHoverCell: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping the name box reports only onSelectChannel and does not change the program index.
        Box(
            modifier = Modifier
                .width(170.dp)
                .height(54.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isRowSelected) LightCyanBlue.copy(alpha = 0.35f) else GlassHeaderNavy)
                .border(
                    width = if (isRowSelected) 2.dp else 1.dp,
                    color = if (isRowSelected) LightCyanBlue else glassmorphismBorder,
                    shape = RoundedCornerShape(6.dp)
                )
                .clickable(onClick = onSelectChannel)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = channel.name,
                color = if (isRowSelected) YellowGold else textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Spacer(Modifier.width(6.dp))

        // Fall back to the current program alone when the full schedule is empty
        val programsList = channel.allPrograms.ifEmpty {
            // When there is neither a schedule nor a current program, the list is empty and the
            // row draws a single empty placeholder box.
            channel.currentProgram?.let { listOf(it) } ?: emptyList()
        }

        LazyRow(modifier = Modifier.weight(1f)) {
            if (programsList.isEmpty()) {
                // The placeholder has no click handler, so a row without programs can be selected
                // only through its name box.
                item {
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .height(54.dp)
                            .fillMaxWidth(0.25f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.3f))
                            .border(1.dp, Color.Gray.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {

                    }
                }
            } else {
                // Keys combine the channel id with the position, so they stay unique within the
                // row even if two programs share an id, and a cell keeps its slot when the list is
                // replaced with one of the same length.
                itemsIndexed(
                    items = programsList,
                    key = { index, _ -> "${channel.id}_$index" }
                ) { index, prog ->
                    val boxWidth = when {
                        // The wrapper width fraction depends on list size and whether the program
                        // is current: a lone current program gets 0.70, a lone other program 0.55,
                        // and in longer lists a current program gets 0.42 and each other program
                        // 0.22.
                        programsList.size == 1 -> {
                            if (prog.isCurrent) 0.70f else 0.55f
                        }
                        prog.isCurrent -> 0.42f
                        else -> 0.22f
                    }

                    // Reminder state is matched by program id, the same key the banner uses, so a
                    // program shows as reminded in both places at once.
                    val isReminderActive = reminders.contains(prog.id)

                    // The wrapper's border checks focus first, then reminder, then isCurrent. A
                    // focused cell always gets the 2dp cyan border, even when it also has a
                    // reminder.
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .height(54.dp)
                            .fillMaxWidth(boxWidth)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                when {
                                    // Background cases are tried in order, so a reminder outranks
                                    // plain focus: a focused cell with a reminder uses a darker
                                    // purple, an unfocused reminded cell a faint purple, and only
                                    // a focused cell without a reminder gets the cyan tint.
                                    isReminderActive && isRowSelected && selectedProgramIdx == index -> Color(0xFF6A1B9A).copy(alpha = 0.5f)
                                    isReminderActive -> Color(0xFF4A148C).copy(alpha = 0.25f)
                                    isRowSelected && selectedProgramIdx == index -> LightCyanBlue.copy(alpha = 0.25f)
                                    prog.isCurrent -> Color(0xFF2E3B4E).copy(alpha = 0.8f)
                                    else -> Color.Black.copy(alpha = 0.3f)
                                }
                            )
                            .border(
                                width = if (isRowSelected && selectedProgramIdx == index) 2.dp else 1.dp,
                                color = if (isRowSelected && selectedProgramIdx == index) 
                                            LightCyanBlue 
                                        else if (isReminderActive) 
                                            Color(0xFFCE93D8).copy(alpha = 0.6f)
                                        else if (prog.isCurrent) 
                                            CyanAccent.copy(alpha = 0.4f) 
                                        else 
                                            Color.Gray.copy(alpha = 0.15f),
                                shape = RoundedCornerShape(6.dp)
                            )
                            .clickable(
                                onClick = {
                                    onSelectChannel()
                                    onHoverCell(index)
                                }
                            )
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
            // isFirst is given the program's isCurrent flag, so only current programs draw a
            // progress bar. Focus uses the same row-and-index test as the wrapper around it.
            TiviMateProgramGridCell(
                program = prog,
                isFirst = prog.isCurrent,
                isFocused = isRowSelected && selectedProgramIdx == index,
                isReminderSet = isReminderActive,
                onHover = { onHoverCell(index) },
                onSelect = onSelectChannel
            )
                    }
                }
            }
        }
    }
}

/**
 * Draws one program cell whose width follows the program's duration. It shows the title, a
 * subtitle, a bell icon when a reminder is set, and a progress bar when isFirst is true. Colors
 * invert when focused: cyan background, dark text and a 3dp white border. The progress value is
 * passed as a lambda, so currentProgress() is read when the bar draws.
 */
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
    // The duration in whole minutes is clamped to 15..180, so a zero, negative or missing end time
    // counts as 15 minutes and anything longer than three hours counts as 180.
    val durationMin = (durationMs / 60000L).coerceIn(15L, 180L)
    // Glassmorphic cell layout computing width based on duration (approx 5.2dp per minute like TiviMate)
    val cellWidth = (durationMin * 5.2f).dp.coerceAtLeast(150.dp)

    // The subtitle uses a slightly transparent dark color when focused so it stays readable on the
    // cyan background; otherwise it is cyan on navy.
    val bgColor = if (isFocused) LightCyanBlue else GlassCellNavy
    val textColor = if (isFocused) ThemeNavyDeep else textPrimary
    val subTextColor = if (isFocused) ThemeNavyDeep.copy(alpha = 0.85f) else LightCyanBlue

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
                // This cell reports the hover before the selection, which is the reverse of the
                // wrapper's click order in TiviMateChannelRow. Both handlers run through the same
                // row's callbacks.
                onHover()
                onSelect()
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Name/Title
            val titleDisplay = program.mediaItem.seriesName ?: program.mediaItem.title
            // The subtitle rules match the banner's episode line: season and episode default to 1
            // for series, then "<year> • Movie", then "Movie".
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
                    // The bell and its spacer appear only when a reminder is set, and they push
                    // the title to the right within the same line.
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
                    color = if (isFocused) ThemeNavyDeep else YellowGold,
                    trackColor = Color.White.copy(alpha = 0.2f)
                )
            }
        }
    }
}

// TiviMate Remote Action Buttons Bar
@Composable
fun TiviMateRemoteActionBar(activeProgram: Program?, onToggleReminder: (Program) -> Unit) {
    // Draws the bottom legend: four colored key hints on the left and a fixed navigation hint on
    // the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(GlassHeaderNavy)
            .border(1.dp, glassmorphismBorder, RoundedCornerShape(6.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Action Keys (Colored Square Buttons)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Red Button (Page Up)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The red, green and blue rows have no click handlers and serve only as labels for
                // remote keys handled elsewhere. The yellow row is the only one that reacts to a
                // tap.
                Box(modifier = Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(RedButton))
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Page Up", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Green Button (Page Down)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(modifier = Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(GreenButton))
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Page Down", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Yellow Button (Set Reminder)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.clickable { toggleActiveProgramReminder(activeProgram, onToggleReminder) }
            ) {
                Box(modifier = Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(YellowGold))
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Set Reminder", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Blue Button (Search)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(modifier = Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(BlueButton))
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Search", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Remote hint instructions
        Text(
            text = "D-pad ▲▼◀▶ to navigate • Press [OK] to tune channel • [BACK] to exit",
            color = textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

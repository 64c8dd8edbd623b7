package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.textPrimary

private val GlassHeaderNavy = Color(0xF008152E)
private val YellowGold = Color(0xFFFFDC00)
private val LightCyanBlue = Color(0xFF00D2FF)

/**
 * Draws one guide row: a channel name cell followed by a horizontally scrolling list of its
 * programs.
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
        // The fixed 170.dp name column keeps program cells starting at the same offset in every
        // row.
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
        val prograsList = channel.allPrograms.ifEmpty {
            channel.currentProgram?.let { listOf(it) } ?: emptyList()
        }

        LazyRow(modifier = Modifier.weight(1f)) {
            // An empty placeholder cell is shown when there is neither a schedule nor a current
            // program, so the row never collapses to the name cell alone.
            if (prograsList.isEmpty()) {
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
                // Keys are unique within the row because they are built from the channel id and
                // position. If the program list is reordered, a key follows the position, not the
                // program.
                itemsIndexed(
                    items = prograsList,
                    key = { index, _ -> "${channel.id}_$index" }
                ) { index, prog ->
                    val boxWidth = when {
                        prograsList.size == 1 -> {
                            if (prog.isCurrent) 0.70f else 0.55f
                        }
                        prog.isCurrent -> 0.42f
                        else -> 0.22f
                    }

                    // Reminder state is matched by title plus start time, so two programs sharing
                    // both show the same reminder state.
                    val progKey = "${prog.title}_${prog.startTime}"
                    val isReminderActive = reminders.contains(progKey)

                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .height(54.dp)
                            .fillMaxWidth(boxWidth)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                when {
                                    // Branch order sets precedence. A reminder on the selected
                                    // cell gets its own stronger purple. Otherwise a reminder
                                    // outranks plain selection, which outranks the current-program
                                    // tint.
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
            EPGProgramCell(
                modifier = Modifier
                    .padding(end = 6.dp)
                    .width(210.dp)
                    .height(54.dp),
                program = prog,
                isSelected = isRowSelected && selectedProgramIdx == index,
                hasReminder = isReminderActive
            )
                    }
                }
            }
        }
    }
}

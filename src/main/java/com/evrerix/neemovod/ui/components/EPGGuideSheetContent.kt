/*
 * Renders the full-screen program guide for a list of channels, narrowing them by a locally held
 * category and deriving the active channel and program from the caller's row and program indices.
 * The filtered list drives both the scrollable channel rows and the header banner, and the same
 * lazy list state is scrolled by an effect whenever the selected row index changes. Row hover and
 * selection are reported back as indices and channels, so the caller owns the selection while this
 * code owns only the category choice. The reminder toggle helper routes the action bar's reminder
 * press to the active program.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrerix.neemovod.data.model.Channel
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.ui.theme.TextSecondary

// Guide content: filters channels by category, tracks the selected channel and
// program, and lays out the program banner, category bar, time grid and remote
// action bar.

@Composable
fun AnimatedVisibilityScope.EPGGuideSheetContent(
    channels: List<Channel>,
    selectedChannelIdx: Int,
    selectedProgramIdx: Int,
    reminders: Set<String>,
    onToggleReminder: (Program) -> Unit,
    onDismiss: () -> Unit,
    onHoverCell: (Int, Int) -> Unit,
    onSelectChannel: (Channel) -> Unit
) {
    val listState = rememberLazyListState()
    // The category lives only in this composition, so it starts again at "ALL CHANNELS" each time
    // the guide content is newly composed.
    var selectedCategory by remember { mutableStateOf("ALL CHANNELS") }

    // Recomputed only when the channel list or the category changes, not on every selection move.
    val filteredChannels = remember(channels, selectedCategory) {
        when {
            selectedCategory == "ALL CHANNELS" -> channels
            selectedCategory == "KIDS" -> {
                // A channel passes if its name equals a keyword exactly, for example "G", contains
                // one between spaces, as "Fun PG Zone" does, or contains "kids" or "family"
                // anywhere, as "Disney Family" does, or if any of its programs has the genre kids,
                // family or animation.
                val kidsKeywords = listOf("kids", "family", "animation", "cartoon", "children", "pg-13", "pg", "tv-pg", "tv-y7", "tv-y", "g")
                channels.filter { ch -> 
                    kidsKeywords.any { kw -> 
                        ch.name.equals(kw, ignoreCase = true) || 
                            ch.name.contains(" $kw ", ignoreCase = true) ||
                            ch.name.contains("kids", ignoreCase = true) ||
                            ch.name.contains("family", ignoreCase = true)
                    } || ch.allPrograms.any { prog -> 
                        prog.mediaItem.genres.any { g -> g.equals("kids", ignoreCase = true) || g.equals("family", ignoreCase = true) || g.equals("animation", ignoreCase = true) }
                    }
                }
            }
            else -> channels.filter { ch ->
                ch.name.contains(selectedCategory, ignoreCase = true) ||
                    ch.allPrograms.any { prog -> prog.mediaItem.genres.any { g -> g.contains(selectedCategory, ignoreCase = true) } || prog.mediaItem.title.contains(selectedCategory, ignoreCase = true) }
            }
        }
    }

    // The index is read against the filtered list; if it is out of range the first filtered
    // channel is used, and if the filter left nothing, the first unfiltered channel, so the banner
    // can still show a channel while the grid is empty.
    val activeChannel = filteredChannels.getOrNull(selectedChannelIdx) ?: filteredChannels.firstOrNull() ?: channels.firstOrNull()
    val activePrograms = if (activeChannel != null) {
        val allProgs = activeChannel.allPrograms
        // Without a schedule, the current program alone stands in as a one-item list so the
        // program index can still resolve.
        if (allProgs.isEmpty()) {
            val curr = activeChannel.currentProgram
            if (curr != null) listOf(curr) else emptyList()
        } else {
            allProgs
        }
    } else {
        emptyList()
    }
    // An out-of-range program index falls back to the channel's current program, which may itself
    // be null.
    val activeProgram = activePrograms.getOrNull(selectedProgramIdx) ?: activeChannel?.currentProgram

    // Keyed only on the index, so changing the category does not re-scroll; the range check stops
    // a scroll to a row the filtered list does not have.
    LaunchedEffect(selectedChannelIdx) {
        if (selectedChannelIdx in filteredChannels.indices) {
            listState.animateScrollToItem(selectedChannelIdx)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(GlassNavyBackground).padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TiviMateProgramBanner(activeChannel, activeProgram, reminders, onToggleReminder, onDismiss)
            Spacer(modifier = Modifier.height(12.dp))
            // Remembering the setter keeps one lambda instance across recompositions; writing the
            // category re-runs the filter above.
            TiviMateCategoryBar(selectedCategory, remember<(String) -> Unit> { { selectedCategory = it } })
            Spacer(modifier = Modifier.height(8.dp))

            // The message box takes the same weighted space as the grid, keeping the action bar
            // pinned to the bottom either way.
            if (filteredChannels.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1.0f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "NO CHANNELS IN CATEGORY: " + selectedCategory + "\nSelect ALL CHANNELS to view all linear channels.",
                        color = TextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                TiviMateTimeGridHeader()
                Spacer(modifier = Modifier.height(6.dp))

                // The weight fills the space between header and action bar, and the shared list
                // state is what the effect above scrolls.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1.0f),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    buildGuideRows(
                        filteredChannels,
                        selectedChannelIdx,
                        selectedProgramIdx,
                        reminders,
                        onHoverCell,
                        onSelectChannel,
                        onDismiss
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The active program may be null here, for example when the active channel has neither
            // a schedule nor a current program.
            TiviMateRemoteActionBar(activeProgram, onToggleReminder)
        }
    }
}

// Reminder button of the remote action bar: toggles the reminder for the active program,
// and does nothing when no program is active.
internal fun toggleActiveProgramReminder(
    activeProgram: Program?,
    onToggleReminder: (Program) -> Unit
) {
    activeProgram?.let { onToggleReminder(it) }
}

// One row per filtered channel; selecting a row tunes its channel and closes the guide, as OK does.
private fun LazyListScope.buildGuideRows(
    channels: List<Channel>,
    selectedChannelIdx: Int,
    selectedProgramIdx: Int,
    reminders: Set<String>,
    onHoverCell: (Int, Int) -> Unit,
    onSelectChannel: (Channel) -> Unit,
    onDismiss: () -> Unit
) {
    // Row numbers are positions in the filtered list, the same index space the caller's selected
    // channel index is compared against here and above, and hover reports that row with the
    // program index.
    items(
        count = channels.size,
        key = ItemKeyFunction({ (it as Channel).id }, channels),
        contentType = ItemContentTypeFunction(NullItemContentType, channels)
    ) { row ->
        TiviMateChannelRow(
            channel = channels[row],
            isRowSelected = row == selectedChannelIdx,
            selectedProgramIdx = selectedProgramIdx,
            reminders = reminders,
            onSelectChannel = {
                onSelectChannel(channels[row])
                onDismiss()
            },
            onHoverCell = { program -> onHoverCell(row, program) }
        )
    }
}

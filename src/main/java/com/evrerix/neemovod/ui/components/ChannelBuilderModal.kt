/*
 * Lets the user review, delete and create custom channel rules inside the shared modal frame. The
 * form state lives in remembered values local to the composable. Choosing a server starts an
 * effect that asks the caller for that server's libraries and resets the library choice. Saving
 * builds a rule from the current inputs and hands it to the caller, which owns the rule list; the
 * list shown at the top comes back in through customRules. ModalPanel, SectionTitle, DeletableRow,
 * ChoiceButton and ModalTextField are the shared pieces from the settings file.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.data.model.CustomChannelRule
import com.evrerix.neemovod.data.model.MediaLibrary
import com.evrerix.neemovod.data.model.PlayOrderMode
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.ui.theme.darkBackground
import com.evrerix.neemovod.ui.theme.neonCyan
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary

/**
 * Custom channel rules: the saved ones with delete, and a form for a new rule (name, server,
 * library, genre filter, play order) that is handed to onSaveChannel.
 */
@Composable
fun ChannelBuilderModal(
    isOpen: Boolean,
    servers: List<ServerConfig>,
    customRules: List<CustomChannelRule>,
    onFetchLibraries: suspend (ServerConfig) -> List<MediaLibrary>,
    onSaveChannel: (CustomChannelRule) -> Unit,
    onDeleteChannel: (String) -> Unit,
    onClose: () -> Unit
) {
    // This returns before any remember call, so closing the modal drops the form state, and
    // reopening it starts with empty fields and the first server.
    if (!isOpen) return
    val name = remember { mutableStateOf("") }
    val genre = remember { mutableStateOf("") }
    // The first server is taken only when this state is created and is not updated if servers
    // changes later, so a list that starts empty leaves this null until the user taps a server.
    var server by remember { mutableStateOf(servers.firstOrNull()) }
    var libraries by remember { mutableStateOf(emptyList<MediaLibrary>()) }
    var library by remember { mutableStateOf<MediaLibrary?>(null) }
    var playOrder by remember { mutableStateOf(PlayOrderMode.SHUFFLE) }

    // The chosen server's libraries are fetched whenever the server changes.
    LaunchedEffect(server) {
        // The old choice is cleared first so that a library from the previous server is never
        // saved with the new one.
        library = null
        // With no server selected the list is emptied and onFetchLibraries is not called.
        libraries = server?.let { onFetchLibraries(it) } ?: emptyList()
    }

    ModalPanel("CHANNEL BUILDER", onClose) {
        SectionTitle("CUSTOM CHANNELS")
        if (customRules.isEmpty()) Text("No custom channels yet.", color = textSecondary, fontSize = 13.sp)
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
            // The key lambda reads each rule's id, and the content type comes from
            // ChannelBuilderModalNoContentType, which yields null for every item.
            items(
                count = customRules.size,
                key = ChannelBuilderModalItemKey({ (it as CustomChannelRule).id }, customRules),
                contentType = ChannelBuilderModalItemContentType(ChannelBuilderModalNoContentType, customRules)
            ) { index ->
                val rule = customRules[index]
                // The number shown is whatever the caller stored in the rule, for example the
                // renumbered value after deduplication.
                DeletableRow("Delete ${rule.name}", ChannelRuleDeleteAction(onDeleteChannel, rule)) {
                    Text("${rule.number}", color = neonCyan, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(rule.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(rule.playOrderMode.displayName, color = textSecondary, fontSize = 11.sp)
                    }
                }
            }
        }

        SectionTitle("NEW CHANNEL")
        ModalTextField("Channel name", name)
        ModalTextField("Genre filter (optional)", genre)
        Text("Server", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        ChoiceRow {
            // Selection compares ids, so the chosen server stays highlighted when the list is
            // rebuilt with new instances.
            servers.forEach { ChoiceButton(it.name, it.id == server?.id) { server = it } }
        }
        Text("Library", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        ChoiceRow {
            // "All libraries" is the null choice, which saves the rule with libraryId null, so the
            // rule draws on the server's whole media.
            ChoiceButton("All libraries", library == null) { library = null }
            libraries.forEach { ChoiceButton(it.title, it.id == library?.id) { library = it } }
        }
        Text("Play order", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        ChoiceRow {
            PlayOrderMode.entries.forEach { ChoiceButton(it.displayName, it == playOrder) { playOrder = it } }
        }
        Spacer(Modifier.height(14.dp))
        // The button is enabled only with a server and a non-blank name. The number is 101 plus
        // the current rule count, so 3 rules give 104, and the id is built from the current time
        // in milliseconds. Name and genre are trimmed, and a blank genre becomes null, which
        // stores no filter. Afterwards only the two text fields are cleared, while server, library
        // and play order keep their values for the next rule.
        Button(
            onClick = {
                val target = server ?: return@Button
                onSaveChannel(
                    CustomChannelRule(
                        id = "rule_custom_${System.currentTimeMillis()}",
                        number = 101 + customRules.size,
                        name = name.value.trim(),
                        serverId = target.id,
                        libraryId = library?.id,
                        genreFilter = genre.value.trim().ifEmpty { null },
                        playOrderMode = playOrder
                    )
                )
                name.value = ""
                genre.value = ""
            },
            enabled = server != null && name.value.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = darkBackground)
        ) {
            Text("Save Channel", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ChoiceRow(content: @Composable () -> Unit) {
    // Scrolls sideways so that any number of choices fits on one line, 8 dp apart.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}

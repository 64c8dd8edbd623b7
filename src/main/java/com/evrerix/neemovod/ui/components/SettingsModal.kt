/*
 * Builds the server settings dialog together with the small building blocks that the channel
 * builder reuses. SettingsModal keeps its form in remembered states and lists the caller's servers
 * as delete rows. On Test & Save it launches a coroutine that passes the caller's suspend check,
 * the form states, and the isTesting and testResult states to testAndSaveServer. Those two states
 * switch the status text beside the button. ModalPanel supplies the dimmed frame that swallows
 * clicks, and SectionTitle, DeletableRow, ChoiceButton and ModalTextField give both dialogs the
 * same look.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.ui.theme.darkBackground
import com.evrerix.neemovod.ui.theme.darkSurface
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.neonCyan
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Server management: the saved servers with delete, a form that tests a new server and saves it
 * when the test passes, and the way to the channel builder.
 */
@Composable
fun SettingsModal(
    isOpen: Boolean,
    servers: List<ServerConfig>,
    onTestAndSave: suspend (ServerConfig) -> Boolean,
    onDeleteServer: (String) -> Unit,
    onOpenChannelBuilder: () -> Unit,
    onClose: () -> Unit
) {
    // This returns before any remember call, so closing the dialog discards the typed name, token
    // and last test result.
    if (!isOpen) return
    // The scope is tied to this composition, so a test that is still running is cancelled when the
    // dialog closes.
    val scope = rememberCoroutineScope()
    val serverType = remember { mutableStateOf(ServerType.PLEX) }
    val serverName = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    // While isTesting is true the button is disabled, so a second test cannot be started from
    // here. A null testResult shows no status text.
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<Boolean?>(null) }

    ModalPanel("SETTINGS & SERVERS", onClose) {
        SectionTitle("CONNECTED SERVERS")
        if (servers.isEmpty()) Text("No servers linked yet.", color = textSecondary, fontSize = 13.sp)
        // Servers are drawn with a plain forEach inside the panel's own vertical scroll, and each
        // row shows the type name and host URL under the server name.
        servers.forEach { server ->
            DeletableRow("Delete ${server.name}", DeleteServerAction(onDeleteServer, server)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(server.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${server.serverType.name} • ${server.hostUrl}", color = textSecondary, fontSize = 12.sp)
                }
            }
        }

        SectionTitle("ADD SERVER")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one button per ServerType entry, so a new enum value appears here without
            // any other change.
            ServerType.entries.forEach { type ->
                ChoiceButton(type.name, serverType.value == type) { serverType.value = type }
            }
        }
        ModalTextField("Server name", serverName)
        ModalTextField("Token", token)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click only launches the coroutine. Any state changes during the test reach the
            // UI through the states passed in.
            Button(
                onClick = { scope.launch { testAndSaveServer(onTestAndSave, isTesting, testResult, serverType, serverName, token) } },
                enabled = !isTesting.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = darkBackground)
            ) {
                Text("Test & Save", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            // The spinner takes precedence over an earlier result. Once testing ends the last
            // result shows again, and while testResult is still null nothing is shown.
            when {
                isTesting.value -> {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = neonCyan, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Testing connection...", color = textSecondary, fontSize = 13.sp)
                }
                testResult.value == true -> Text("Connected and saved", color = SuccessGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                testResult.value == false -> Text("Connection failed", color = ErrorRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        SectionTitle("CHANNELS")
        // This only forwards the tap, and the dialog does not close itself here.
        Button(
            onClick = onOpenChannelBuilder,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = darkSurface, contentColor = textPrimary)
        ) {
            Text("Open Channel Builder", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Used only for the success message, while the failure text uses ErrorRed.
 */
private val SuccessGreen = Color(0xFF4CD964)

/**
 * Centered dialog frame shared by the settings and channel builder: a dim scrim that swallows
 * clicks, a scrolling panel with a title and a close button.
 */
@Composable
internal fun ModalPanel(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The scrim fills the screen, and its empty clickable with no indication keeps taps from
    // reaching what lies underneath. Tapping outside the panel therefore does not close it, and
    // only the close button calls onClose.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The outer padding keeps 20 dp above and below the panel,
        // and clipping and border shape it. verticalScroll scrolls the whole panel, title
        // included, and the inner 24 dp padding sits inside the scrolled area.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(vertical = 20.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(darkBackground)
                .border(1.dp, glassmorphismBorder, RoundedCornerShape(20.dp))
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = textSecondary)
                }
            }
            // Content runs in ColumnScope after the title row, so callers can use Column weight
            // and alignment.
            content()
        }
    }
}

/**
 * One saved entry of a modal's list, with its delete button at the end.
 */
@Composable
internal fun DeletableRow(deleteDescription: String, onDelete: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(darkSurface)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller's content comes first so the delete icon sits at the row's end, and content
        // that should push it right uses weight(1f), as both dialogs do.
        content()
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = deleteDescription, tint = ErrorRed)
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    // The spacing above and below the title gives sections even gaps without callers adding
    // spacers.
    Spacer(Modifier.height(16.dp))
    Text(text, color = neonCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    Spacer(Modifier.height(8.dp))
}

/**
 * One option of a choice: cyan while selected, the surface colour otherwise.
 */
@Composable
internal fun ChoiceButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // The content colour changes with the fill: a dark label on cyan when selected, primary text
    // on the surface colour otherwise.
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) neonCyan else darkSurface,
            contentColor = if (selected) darkBackground else textPrimary
        )
    ) {
        Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

@Composable
internal fun ModalTextField(label: String, value: MutableState<String>) {
    // The text lives in the caller's MutableState, which this field both reads and writes. The
    // owner therefore sees every keystroke and can clear the field by setting the value, as the
    // channel builder does after saving.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedLabelColor = neonCyan,
            unfocusedLabelColor = textSecondary,
            focusedBorderColor = neonCyan,
            unfocusedBorderColor = glassmorphismBorder
        )
    )
}

/*
 * Renders a full-height bottom sheet after a server connects, offering two ways to build live
 * channels. Each option's button launches its suspend callback in a coroutine tied to this
 * composition. A local isBuilding flag, set before the callback and cleared after it, swaps both
 * option cards for a progress indicator while the callback runs. Passing null for server composes
 * nothing, and the sheet's own dismiss request changes no state here.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrerix.neemovod.data.model.ServerConfig
import com.evrerix.neemovod.ui.theme.darkBackground
import com.evrerix.neemovod.ui.theme.darkSurface
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.neonCyan
import com.evrerix.neemovod.ui.theme.plexOrange
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary

import kotlinx.coroutines.launch

/**
 * Holds no selection result itself; the caller's two suspend callbacks do the channel building,
 * and this function only tracks whether one is in progress.
 */
@Composable
/**
 * Post-connect prompt asking the user to group imported content into live channels.
 */
fun ChannelOrganizationModal(
    server: ServerConfig?,
    onChooseFolders: suspend () -> Unit,
    onChooseNetworks: suspend () -> Unit
) {
    // Returning before the remember calls means a null server drops this composable's remembered
    // state, so isBuilding starts again at false when a non-null server returns.
    if (server == null) return
    // skipPartiallyExpanded = true opens the sheet straight to its expanded height instead of
    // stopping at a half-height position first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Coroutines launched from this scope are cancelled when the composable leaves composition,
    // which also cancels a callback that is still suspended.
    val scope = rememberCoroutineScope()
    // Read by the branch below; true only from the start of a callback until that callback returns
    // normally.
    var isBuilding by remember { mutableStateOf(false) }

    // The empty dismiss lambda means a swipe down or tap outside changes no state here, so the
    // caller decides when to stop showing the sheet.
    ModalBottomSheet(
        onDismissRequest = { /* Allowed to swipe down or tap outside; no-op for actions */ },
        sheetState = sheetState,
        containerColor = darkBackground,
        contentColor = textPrimary
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(32.dp), tint = neonCyan)
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "AUTO-BUILD LIVE CHANNELS",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            Spacer(modifier = Modifier.height(6.dp))
            // server is smart-cast to non-null here because of the early return above, so name can
            // be read without a null check.
            Text(
                text = "${server.name} connected successfully!\nHow would you like to organize your TV channels?",
                color = textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(24.dp))

            // While building, neither option card is composed, so neither button can be tapped
            // again until isBuilding returns to false.
            if (isBuilding) {
                CircularProgressIndicator(modifier = Modifier.size(36.dp), color = neonCyan)
                Spacer(modifier = Modifier.height(12.dp))
                Text("Building live channels and generating continuous schedule...", color = neonCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(24.dp))
            } else {
                // Option A: By Folder / Library Name
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(darkSurface)
                        .border(1.dp, glassmorphismBorder, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Folder, contentDescription = null, tint = plexOrange)
                            Spacer(modifier = Modifier.width(10.dp))
                            Text("BY FOLDER / LIBRARY NAME", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            "Creates 24/7 channels for each library folder (e.g. Movies 24/7, TV Shows 24/7, Anime 24/7).",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Button(
                            onClick = {
                                scope.launch {
                                    // Set before the suspend call so the recomposition shows the
                                    // spinner for the whole wait. If onChooseFolders throws or the
                                    // coroutine is cancelled, the reset to false is never reached
                                    // and the spinner stays.
                                    isBuilding = true
                                    onChooseFolders()
                                    isBuilding = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = plexOrange, contentColor = darkBackground)
                        ) {
                            // The label is a separate internal composable, shared in style with
                            // the networks button through bold weight only.
                            ChannelFolderButtonLabel()
                        }
                    }
                }

                // Separates the two option cards vertically.
                Spacer(modifier = Modifier.height(16.dp))

                // Option B: By Networks/Genres
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(darkSurface)
                        .border(1.dp, glassmorphismBorder, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Category, contentDescription = null, tint = neonCyan)
                            Spacer(modifier = Modifier.width(10.dp))
                            Text("BY NETWORKS & GENRES", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            "Creates 24/7 channels grouped by genres and networks (e.g. Action Network, Comedy Network, Sci-Fi Channel).",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Button(
                            onClick = {
                                scope.launch {
                                    // Same sequence as the folders button: spinner on, await
                                    // onChooseNetworks, spinner off. A thrown exception or
                                    // cancellation skips the reset.
                                    isBuilding = true
                                    onChooseNetworks()
                                    isBuilding = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = darkBackground)
                        ) {
                            // Shows the networks label. The button's cyan container matches the
                            // Category icon tint, while the folders button uses the orange of the
                            // Folder icon.
                            ChannelNetworkButtonLabel()
                        }
                    }
                }
                // Bottom spacing appears only in the options branch; the building branch adds its
                // own 24dp spacer after the status text.
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Bold text only, with no colour set here, so it takes the content colour from the enclosing
 * Button's colors, which is darkBackground for both buttons.
 */
@Composable
internal fun ChannelFolderButtonLabel() {
    Text("ORGANIZE BY FOLDERS", fontWeight = FontWeight.Bold)
}

@Composable
internal fun ChannelNetworkButtonLabel() {
    Text("ORGANIZE BY NETWORKS", fontWeight = FontWeight.Bold)
}

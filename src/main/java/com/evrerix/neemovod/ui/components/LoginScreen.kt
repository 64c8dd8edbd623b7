/*
 * Draws a stateless login screen where the user picks Plex or Jellyfin and then sees the pairing
 * code for that server. Every value it shows comes in as a parameter, and every tap only calls
 * back to the caller, so nothing changes until the caller passes new values. The selected server
 * type decides which instruction block appears. For that block, its loading flag and code string
 * choose between a spinner, the code, or a request button. Each shown code is split into one
 * PinBox per character.
 */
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
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.data.model.ServerType
import com.evrerix.neemovod.ui.theme.darkBackground
import com.evrerix.neemovod.ui.theme.darkSurface
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.glassmorphismOverlay
import com.evrerix.neemovod.ui.theme.jellyfinPurple
import com.evrerix.neemovod.ui.theme.neonCyan
import com.evrerix.neemovod.ui.theme.plexOrange
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary

/**
 * Takes one set of loading flag, code and request callback per server type, and the screen reads
 * only the set for the selected type; onSelectServerType only reports the tap, so the highlight
 * moves only once the caller passes back the new selectedServerType.
 */
@Composable
fun LoginScreen(
    selectedServerType: ServerType,
    onSelectServerType: (ServerType) -> Unit,
    plexPinCode: String?,
    isPlexLoading: Boolean,
    onRequestPlexPin: () -> Unit,
    jellyfinCode: String?,
    isJellyfinLoading: Boolean,
    onRequestJellyfinCode: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so any size or padding it sets comes before this
    // full-screen fill, dark background and 24dp inset; the card is then centred inside.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Glassmorphism Login Container
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(glassmorphismOverlay)
                .border(1.dp, glassmorphismBorder, RoundedCornerShape(24.dp))
                .padding(28.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Centres every row of the card horizontally, so the instruction texts, code boxes and
            // buttons all line up on the card's middle axis.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo / Branding Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description, so accessibility services skip it; the
                    // app name text next to it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Tv,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = neonCyan
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "EvreRix VOD",
                        color = textPrimary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "LINK YOUR MEDIA SERVER TO START WATCHING",
                    color = textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )

                Spacer(Modifier.height(24.dp))

                // login type choice selectors
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(darkSurface)
                        .padding(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A selector is filled with its brand colour only when its type equals
                    // selectedServerType; otherwise it is transparent and shows the darkSurface
                    // track behind it. Both selectors get weight 1f, so they split the row's width
                    // equally.
                    Button(
                        onClick = { onSelectServerType(ServerType.PLEX) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selectedServerType == ServerType.PLEX) plexOrange else Color.Transparent,
                            contentColor = if (selectedServerType == ServerType.PLEX) darkBackground else textSecondary
                        )
                    ) {
                        Text("Plex", fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(6.dp))
                    // Mirrors the Plex selector; exactly one selector is highlighted when the type
                    // is PLEX or JELLYFIN, and neither is if it is any other value.
                    Button(
                        onClick = { onSelectServerType(ServerType.JELLYFIN) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selectedServerType == ServerType.JELLYFIN) jellyfinPurple else Color.Transparent,
                            contentColor = if (selectedServerType == ServerType.JELLYFIN) darkBackground else textSecondary
                        )
                    ) {
                        Text("Jellyfin", fontWeight = FontWeight.Bold)
                    }
                }

                // The two blocks below are separate ifs on the same value, so at most one renders;
                // if selectedServerType is neither PLEX nor JELLYFIN, the card ends after the
                // selectors.
                Spacer(Modifier.height(28.dp))

                // Plex Account PIN Integration Layout
                if (selectedServerType == ServerType.PLEX) {
                    Text(
                        "1. Visit https://plex.tv/link on your phone or PC",
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        "2. Sign in and enter this 4-digit code:",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(20.dp))

                    // The loading flag is checked before the code, so while it is true any
                    // existing code is hidden behind the spinner, even a code that is already
                    // valid.
                    if (isPlexLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(36.dp), color = plexOrange)
                        Spacer(Modifier.height(10.dp))
                        Text("Generating Plex Link PIN...", color = textSecondary, fontSize = 12.sp)
                    } else {
                        // A null code and an empty string both fall through to the request button.
                        // After this check the compiler treats plexPinCode as a non-null String,
                        // so the lines below need no further null checks.
                        if (!plexPinCode.isNullOrEmpty()) {
                            // Break PIN into beautiful blocks
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Only the first four characters are shown, upper-cased: "ab1cz"
                                // gives boxes A, B, 1, C. A shorter code gives fewer boxes and no
                                // placeholders.
                                plexPinCode.take(4).uppercase().forEach { char ->
                                    PinBox(char.toString(), plexOrange)
                                }
                            }
                            Spacer(Modifier.height(20.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // This small spinner has no progress value and this composable
                                // runs no polling itself. It only shows while a code is present
                                // and loading is false.
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = plexOrange, strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text("Waiting for approval on plex.tv/link...", color = neonCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            
                            Spacer(Modifier.height(12.dp))
                            // The refresh button calls the same onRequestPlexPin as the first
                            // request button, so getting a new code and getting the first one take
                            // the same path.
                            IconButton(onClick = onRequestPlexPin) {
                                Icon(Icons.Default.Refresh, contentDescription = "Regenerate", tint = textSecondary)
                            }
                        } else {
                            Button(
                                onClick = onRequestPlexPin,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = plexOrange, contentColor = darkBackground)
                            ) {
                                Text("Show Plex PIN", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // Jellyfin QuickConnect Integration Layout
                if (selectedServerType == ServerType.JELLYFIN) {
                    Text(
                        "1. Open Jellyfin Dashboard or App -> QuickConnect",
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        "2. Enter this 6-digit QuickConnect code:",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(20.dp))

                    // Same order as the Plex block: while the Jellyfin loading flag is true, any
                    // existing code is hidden behind the spinner.
                    if (isJellyfinLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(36.dp), color = jellyfinPurple)
                        Spacer(Modifier.height(10.dp))
                        Text("Connecting to Jellyfin Server & Generating Code...", color = textSecondary, fontSize = 12.sp)
                    } else {
                        // As with Plex, a null or empty code shows the Generate Code button
                        // instead of boxes.
                        if (!jellyfinCode.isNullOrEmpty()) {
                            // The gap is 8dp here against 12dp for Plex. Six 46dp boxes with five
                            // 8dp gaps take 316dp, while 12dp gaps would take 336dp.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Keeps at most six characters and upper-cases them, so "ab12cd9"
                                // shows A, B, 1, 2, C, D.
                                jellyfinCode.take(6).uppercase().forEach { char ->
                                    PinBox(char.toString(), jellyfinPurple)
                                }
                            }

                            Spacer(Modifier.height(20.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = jellyfinPurple, strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text("Waiting for QuickConnect approval...", color = neonCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }

                            Spacer(Modifier.height(12.dp))
                            // Regenerate calls onRequestJellyfinCode, the same callback as the
                            // Generate Code button, so a new code comes through the jellyfinCode
                            // parameter.
                            IconButton(onClick = onRequestJellyfinCode) {
                                Icon(Icons.Default.Refresh, contentDescription = "Regenerate", tint = textSecondary)
                            }
                        } else {
                            Button(
                                onClick = onRequestJellyfinCode,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = jellyfinPurple, contentColor = darkBackground)
                            ) {
                                Text("Generate Code", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one code character in a fixed 46 by 58dp tile with a border in the given colour; the
 * string is not checked, so a longer string is drawn whole in the same tile.
 */
@Composable
fun PinBox(character: String, color: Color) {
    // The clip comes before the background, so the surface fill takes the rounded 10dp corners;
    // the border is drawn with the same shape so its outline matches the fill.
    Box(
        modifier = Modifier
            .size(width = 46.dp, height = 58.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(darkSurface)
            .border(2.dp, color, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        // At 26sp in extra bold, the text is centred by the Box's contentAlignment. The colour
        // argument only tints the border, so every tile's text uses textPrimary whatever the
        // server type.
        Text(
            character,
            color = textPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

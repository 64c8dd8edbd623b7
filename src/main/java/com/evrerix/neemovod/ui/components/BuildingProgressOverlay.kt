/*
 * Draws a full-screen dimmed layer with a spinner and a bold message, or nothing at all when it is
 * not visible. The caller owns both the flag and the text, so the overlay keeps no state of its
 * own and simply follows what it is passed on each recomposition.
 */
package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.ui.theme.neonCyan
import com.evrerix.neemovod.ui.theme.textPrimary

/**
 * Covers everything while a channel build runs: a spinner and the build's progress message. It
 * swallows clicks so nothing underneath reacts meanwhile.
 */
@Composable
fun BuildingProgressOverlay(isVisible: Boolean, message: String) {
    // Returning early takes the layer out of composition entirely, so while hidden it neither
    // draws nor blocks input.
    if (!isVisible) return
    // The empty clickable with no indication absorbs taps without a ripple, and the remembered
    // interaction source keeps one instance across recompositions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.75f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(42.dp), color = neonCyan)
            Spacer(Modifier.height(14.dp))
            Text(message, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

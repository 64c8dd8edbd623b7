package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.data.model.Program
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.textPrimary
import com.evrerix.neemovod.ui.theme.textSecondary

/**
 * Alpha 0xF0 is 240 of 255, about 94% opaque, so content behind the bar shows through only
 * faintly. It is internal rather than private so other components can share it.
 */
internal val GlassHeaderNavy = Color(0xF008152E)
private val YellowGold = Color(0xFFFFDC00)
private val RedButton = Color(0xFFFF3B30)
private val GreenButton = Color(0xFF34C759)
private val BlueButton = Color(0xFF007AFF)

// TiviMate Remote Action Buttons Bar
@Composable
fun TiviMateRemoteActionBar(activeProgram: Program?, onToggleReminder: (Program) -> Unit) {
    // Clip comes before background so the fill takes the rounded 6dp shape. The border reuses that
    // shape to follow the same edge. SpaceBetween pins the key group to the left and the hint text
    // to the right.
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
                // Each key uses the same 12dp swatch, 6dp gap and 11sp bold label. Change all four
                // together or the labels will drift out of line.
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
                modifier = Modifier.clickable { activeProgram?.let { onToggleReminder(it) } }
            ) {
                // This row is the only one with a click handler. When activeProgram is null the
                // tap is ignored, so onToggleReminder always receives a non-null Program.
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

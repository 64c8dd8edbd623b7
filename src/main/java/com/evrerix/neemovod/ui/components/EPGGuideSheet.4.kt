package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrerix.neemovod.ui.theme.glassmorphismBorder
import com.evrerix.neemovod.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Dark navy glass background for the header badges
private val GlassHeaderNavy = Color(0xF008152E)
private val YellowGold = Color(0xFFFFDC00)
private val LightCyanBlue = Color(0xFF00D2FF)

@Composable
fun TiviMateTimeGridHeader() {
    // Read once per recomposition and never remembered, so the labels only move on when something
    // recomposes this header. All eight slots offset from this one instant, so they stay
    // consistent with each other.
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
            // Eight 30-minute slots cover four hours. Slots are not snapped to half-hour marks: at
            // 14:17 they read 14:17, 14:47, 15:17 and so on.
            items(8) { i ->
                val timeVal = currentTime + (i * 30 * 60 * 1000L)
                var timeStr = timeFormat.format(Date(timeVal))
                // The first slot shows the same time wrapped in a "NOW" label, for example "NOW
                // (14:17)". The colour choice in the Text below also tests i == 0, so keep the two
                // in step.
                if (i == 0) timeStr = "NOW ($timeStr)"
                
                // The end padding comes before clip and background, so each badge paints 156dp and
                // leaves an unpainted 4dp gap.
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

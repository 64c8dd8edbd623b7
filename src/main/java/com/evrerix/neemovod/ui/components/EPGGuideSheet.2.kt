package com.evrerix.neemovod.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.evrerix.neemovod.data.model.Channel

@Composable
fun TiviMateCategoryBar(
    selectedCategory: String,
    onSelectCategory: (String) -> Unit
) {
    // Selection is matched by exact string equality. A selectedCategory not in this list, or in
    // different case, leaves every chip unselected.
    val categories = listOf(
        "ALL CHANNELS", "MOVIES", "TV SHOWS", "ACTION", "COMEDY", "CRIME", "DRAMA", "HORROR", "MOTOR", "SCI-FI", "THRILLER", "ANIMATION", "DOCUMENTARY", "KIDS"
    )
    
    LazyRow(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8 * 1.dp)
    ) {
        // The label itself is passed to onSelectCategory, so callers receive these exact strings.
        items(categories) { category ->
            val isSelected = category == selectedCategory
            // A selected chip stays cyan when focused. Only unselected chips lighten to
            // ThemeNavyLight on focus, so the two states stay distinguishable under the focus
            // highlight.
            val backgroundColor = if (isSelected) ThemeCyan else ThemeNavyMedium
            val textColor = if (isSelected) ThemeNavyDeep else androidx.compose.ui.graphics.Color.White
            
            androidx.tv.material3.Surface(
                selected = isSelected,
                onClick = { onSelectCategory(category) },
                shape = androidx.tv.material3.SelectableSurfaceDefaults.shape(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape((16 * 1.dp))
                ),
                colors = androidx.tv.material3.SelectableSurfaceDefaults.colors(
                    containerColor = backgroundColor,
                    focusedContainerColor = if (isSelected) ThemeCyan else ThemeNavyLight,
                    contentColor = textColor,
                    focusedContentColor = if (isSelected) ThemeNavyDeep else androidx.compose.ui.graphics.Color.White
                ),
                border = androidx.tv.material3.SelectableSurfaceDefaults.border(
                    border = androidx.tv.material3.Border(
                        border = androidx.compose.foundation.BorderStroke(
                            width = 2 * 1.dp, 
                            color = if (isSelected) ThemeCyan else ThemeNavyLight
                        )
                    )
                )
            ) {
                androidx.tv.material3.Text(
                    text = category,
                    style = androidx.tv.material3.MaterialTheme.typography.labelSmall,
                    fontSize = (12 * 1.sp),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    letterSpacing = (1 * 1.sp),
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = (16 * 1.dp), vertical = (8 * 1.dp))
                )
            }
        }
    }
}

@Composable
private fun LogoSlot(channel: Channel, isFocused: Boolean) {
    // Fills its parent, so the slot's size is set entirely by the caller.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (isFocused) ThemeCyan.copy(alpha = 0.25f) else ThemeNavyDeep.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // An empty logo string falls back to the first two letters of the name. A one-letter name
        // shows that letter, and an empty name shows nothing.
        if (channel.logo.isNotEmpty()) {
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().padding(8 * 1.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // take(2) never throws on short names; it returns at most two characters.
            Text(
                text = channel.name.take(2).uppercase(),
                fontSize = (12 * 1.sp),
                fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                letterSpacing = (1 * 1.sp),
                color = if (isFocused) ThemeCyan else Color.Gray
            )
        }
    }
}

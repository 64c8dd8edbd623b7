package com.evrerix.neemovod.ui.theme

import androidx.compose.ui.graphics.Color

// App palette: dark navy surfaces, light text, cyan accents and each server's brand colour.
val DarkBackground = Color(0xFF050B18)
val DarkSurface = Color(0xFF111C33)
val NeonCyan = Color(0xFF00E5FF)
val PlexOrange = Color(0xFFE5A00D)
val TextPrimary = Color(0xFFF2F5FA)
val TextSecondary = Color(0xFF9AA8BF)

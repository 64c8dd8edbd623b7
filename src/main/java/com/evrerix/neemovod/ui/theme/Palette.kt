package com.evrerix.neemovod.ui.theme

import androidx.compose.ui.graphics.Color

// The palette under the lower-case names that the login and guide screens import; kept in its
// own file because the upper-case names compile to the same JVM getters.
val darkBackground = DarkBackground
val darkSurface = DarkSurface
val neonCyan = NeonCyan
val plexOrange = PlexOrange
val jellyfinPurple = Color(0xFFAA5CC3)
val glassmorphismBorder = Color(0x4000C8FF)
val glassmorphismOverlay = Color(0xCC0B1630)
val textPrimary = TextPrimary
val textSecondary = TextSecondary

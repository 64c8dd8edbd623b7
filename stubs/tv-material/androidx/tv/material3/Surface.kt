// Stand-in for androidx.tv:tv-material, which the registry here does not serve: only the members
// that the guide's category bar calls, built on Compose foundation and material3.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Typography

class Border(val border: BorderStroke)

class SelectableSurfaceShape internal constructor(internal val shape: Shape)

class SelectableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val focusedContainerColor: Color,
    internal val contentColor: Color,
    internal val focusedContentColor: Color
)

class SelectableSurfaceBorder internal constructor(internal val border: Border)

object SelectableSurfaceDefaults {
    fun shape(shape: Shape): SelectableSurfaceShape = SelectableSurfaceShape(shape)

    fun colors(
        containerColor: Color,
        focusedContainerColor: Color,
        contentColor: Color,
        focusedContentColor: Color
    ): SelectableSurfaceColors = SelectableSurfaceColors(containerColor, focusedContainerColor, contentColor, focusedContentColor)

    /**
     * One border is drawn in every state, unlike tv-material, whose border defaults take separate
     * focused, pressed and selected borders.
     */
    fun border(border: Border): SelectableSurfaceBorder = SelectableSurfaceBorder(border)
}

/**
 * A selectable, focusable surface: the focused colours while it holds focus, the plain ones
 * otherwise; a click or OK calls onClick.
 */
@Composable
fun Surface(
    selected: Boolean,
    onClick: () -> Unit,
    shape: SelectableSurfaceShape,
    colors: SelectableSurfaceColors,
    border: SelectableSurfaceBorder,
    content: @Composable () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The colours follow focus only, never selected, and nothing scales on focus, unlike
    // tv-material's selectable Surface, which has selected colours and by default enlarges when
    // focused.
    Box(
        modifier = Modifier
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor)
            .border(border.border.border, shape.shape)
            .selectable(selected = selected, interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    style: TextStyle = TextStyle.Default
) {
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        style = style
    )
}

object MaterialTheme {
    val typography: Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

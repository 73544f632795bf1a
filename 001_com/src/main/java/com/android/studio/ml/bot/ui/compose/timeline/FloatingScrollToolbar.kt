/*
 * Draws a pill-shaped outlined button that shows a caller-supplied label followed by a down-arrow
 * icon and forwards clicks to the given callback. The button's look comes from a private helper
 * that starts from the theme's outlined button style and swaps in the timeline floating-toolbar
 * colors, fully rounded corners and uneven padding. The style is remembered and keyed on its
 * inputs, so it is rebuilt only when the theme style or one of the toolbar colors changes.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle
import org.jetbrains.jewel.ui.typography

/**
 * The modifier is applied to the button itself, so callers position the toolbar from outside and
 * the inner row stays unchanged.
 */
@Composable
internal fun FloatingScrollToolbar(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        style = rememberFloatingButtonStyle(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                style = JewelTheme.typography.medium,
            )
            // Keeps a fixed 2dp gap between the label and the arrow.
            Spacer(Modifier.width(2.dp))
            // The description is null because the label already carries the meaning, and the tint
            // follows the ambient content color rather than a fixed color.
            Icon(AllIconsKeys.General.ArrowDown, contentDescription = null, tint = LocalContentColor.current)
        }
    }
}

@Composable
private fun rememberFloatingButtonStyle(): ButtonStyle {
    // Read on every composition; disabled colors, content colors, minimum size, border width and
    // focus outline all come from this base style.
    val baseStyle = JewelTheme.outlinedButtonStyle
    // These brushes are created on every composition and used only as keys and values for the
    // remembered style below.
    val backgroundColor = SolidColor(StudioBotComposeUi.Timeline.FloatingScrollToolbar.background)
    val pressedBackgroundColor = SolidColor(StudioBotComposeUi.Timeline.FloatingScrollToolbar.pressedBackground)
    val hoveredBackgroundColor = SolidColor(StudioBotComposeUi.Timeline.FloatingScrollToolbar.hoveredBackground)
    val borderColor = SolidColor(StudioBotComposeUi.Timeline.FloatingScrollToolbar.border)
    // When no key changes, the same ButtonStyle instance is returned across recompositions.
    return remember(baseStyle, backgroundColor, pressedBackgroundColor, hoveredBackgroundColor, borderColor) {
        // The focused background reuses the pressed color, and every border state except disabled
        // uses one color; CornerSize(100) means 100 percent, which gives a pill shape, and the
        // start padding is 10dp against 6dp on the other sides.
        ButtonStyle(
            colors = ButtonColors(
                      //background
                background = backgroundColor,
                      //backgroundDisabled
                backgroundDisabled = baseStyle.colors.backgroundDisabled,
                      //backgroundFocused
                backgroundFocused = pressedBackgroundColor,
                      //backgroundPressed
                backgroundPressed = pressedBackgroundColor,
                      //backgroundHovered
                backgroundHovered = hoveredBackgroundColor,
                      //content
                content = baseStyle.colors.content,
                      //contentDisabled
                contentDisabled = baseStyle.colors.contentDisabled,
                      //contentFocused
                contentFocused = baseStyle.colors.contentFocused,
                      //contentPressed
                contentPressed = baseStyle.colors.contentPressed,
                      //contentHovered
                contentHovered = baseStyle.colors.contentHovered,
                      //border
                border = borderColor,
                      //borderDisabled
                borderDisabled = baseStyle.colors.borderDisabled,
                      //borderFocused
                borderFocused = borderColor,
                      //borderPressed
                borderPressed = borderColor,
                      //borderHovered
                borderHovered = borderColor,
            ),
            metrics = ButtonMetrics(
                cornerSize = CornerSize(100),
                padding = PaddingValues(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                minSize = baseStyle.metrics.minSize,
                borderWidth = baseStyle.metrics.borderWidth,
                focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
            ),
            focusOutlineAlignment = baseStyle.focusOutlineAlignment,
        )
    }
}

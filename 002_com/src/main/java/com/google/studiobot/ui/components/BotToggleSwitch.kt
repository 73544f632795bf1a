/*
 * Draws a pill-shaped on/off switch in Compose: a round track Box holds a round thumb Box whose
 * offset and color animate toward targets picked from checked. The switch keeps no state of its
 * own. A click only calls onCheckedChange through toggleable, and the thumb moves once the caller
 * passes a new checked value.
 */
package com.google.studiobot.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Pill-shaped toggle switch whose thumb slides and changes color with the checked state.
 */
private const val ANIMATION_DURATION_MS = 150

@Composable
fun BotToggleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    trackWidth: Dp = 40.dp,
    trackHeight: Dp = 20.dp,
    thumbSize: Dp = 18.dp,
) {
    // Track and thumb colors are picked from JewelTheme's dark flag each time this recomposes.
    val isDark = JewelTheme.isDark

    val trackBg        = if (isDark) Color(0xFF4E5157) else Color(0xFFEBECF0)
    val thumbOn        = if (isDark) Color(0xFF548AF7) else Color(0xFF3574F0)
    val thumbOff       = if (isDark) Color(0xFF6F737A) else Color(0xFFA8ADBD)

    // Thumb is vertically centered; travel is the horizontal space left inside the padded track.
    val padding = (trackHeight - thumbSize) / 2
    // With the defaults, padding is (20 - 18) / 2 = 1dp and travel is 40 - 18 - 2 = 20dp.
    // thumbSize must not exceed trackHeight, since padding() rejects a negative value.
    val thumbTravel = trackWidth - thumbSize - padding * 2

    // The thumb slides between 0 (off) and thumbTravel (on) over 150 ms.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) thumbTravel else 0.dp,
        animationSpec = tween(durationMillis = ANIMATION_DURATION_MS),
        label = "toggle_switch_thumb_offset",
    )

    val thumbColor by animateColorAsState(
        targetValue = if (checked) thumbOn else thumbOff,
        animationSpec = tween(durationMillis = ANIMATION_DURATION_MS),
        label = "toggle_switch_thumb_color",
    )

    // padding comes after toggleable in the chain, so the whole track takes clicks while the thumb
    // is inset from the edge.
    Box(
        modifier = modifier
            .size(trackWidth, trackHeight)
            .clip(CircleShape)
            .background(trackBg)
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(padding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The lambda form of offset reads the animated value at placement, rounded to whole
        // pixels, so animation frames skip recomposition.
        Box(
            modifier = Modifier
                .offset { IntOffset(thumbOffset.roundToPx(), 0) }
                .size(thumbSize)
                .clip(CircleShape)
                .background(thumbColor),
        )
    }
}

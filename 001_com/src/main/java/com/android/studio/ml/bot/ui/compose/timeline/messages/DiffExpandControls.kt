/*
 * Draws the small "+N" buttons that reveal hidden context lines around the hunks of a diff. Both
 * entry points ask the expander how many lines can be shown for a hunk and direction, and emit
 * nothing when that count is zero or less. The edge version centers the button over a wavy
 * divider, while the gap version centers it alone between two hunks. The private control reads the
 * count again for its label and tooltip, takes its colors from one shared hover and focus state,
 * and on click passes the same hunk index and direction back to the expander.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.typography

/**
 * Renders a subtle divider (plus and count) that
 * lets the user expand context above or below the diff.
 */
@Composable
internal fun DiffEdgeExpandControl(
    expander: DiffContextExpander,
    hunkIndex: Int,
    direction: DiffExpandDirection,
    background: Color,
) {
    // The check comes before the Box, so a hunk with nothing to expand leaves no divider and no
    // empty full-width row.
    if (expander.getExpandableLineCount(hunkIndex, direction) <= 0) {
        return
    }
    Box(
        modifier = Modifier.fillMaxWidth().testTag("DiffExpandEdge_${direction.name}"),
        contentAlignment = Alignment.Center,
    ) {
        // Later children of a Box draw on top, so the centered control covers the middle of the
        // divider.
        WavyDivider()
        DiffExpandControl(expander, hunkIndex, direction, background)
    }
}

/**
 * Renders a subtle control (plus and count) that lets the user expand context between two hunks.
 */
@Composable
internal fun DiffGapExpandControl(
    expander: DiffContextExpander,
    hunkIndex: Int,
    direction: DiffExpandDirection,
    background: Color,
) {
    if (expander.getExpandableLineCount(hunkIndex, direction) <= 0) {
        return
    }
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        DiffExpandControl(expander, hunkIndex, direction, background)
    }
}

/**
 * Also guards on the count, because that number feeds the label and the tooltip; for example, 3
 * lines with DOWN gives "+3" and the below-tooltip message filled with 3.
 */
@Composable
private fun DiffExpandControl(
    expander: DiffContextExpander,
    hunkIndex: Int,
    direction: DiffExpandDirection,
    background: Color,
) {
    val remaining = expander.getExpandableLineCount(hunkIndex, direction)
    if (remaining <= 0) return

    val interactingShape = RoundedCornerShape(4.dp)
    // This source is remembered so its state survives recomposition, and it is passed to both
    // hoverable and clickable, so pointer hover and focus from clicking or keyboard both feed the
    // two flags below.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    val focusManager = LocalFocusManager.current

    // Hover and focus get the same highlight, so keyboard users see the same cue as mouse users.
    val isInteracting = isHovered || isFocused
    val highlightColor = JewelTheme.globalColors.outlines.focused
    val borderColor =
        if (isInteracting) {
            highlightColor
        } else {
            JewelTheme.globalColors.borders.normal
        }
    val backgroundColor =
        if (isInteracting) {
            highlightColor.copy(alpha = 0.25f)
        } else {
            JewelTheme.globalColors.borders.normal.copy(alpha = 0.15f)
        }

    // Only an opaque background can sit under the translucent tint; otherwise use the panel background.
    val backdropColor =
        background.takeIf { it.isSpecified && it.alpha == 1f } ?: JewelTheme.globalColors.panelBackground

    val tooltip =
        when (direction) {
            DiffExpandDirection.UP -> SmlBundle.message("sml.studiobot.diff.expand.above.tooltip", remaining)
            DiffExpandDirection.DOWN -> SmlBundle.message("sml.studiobot.diff.expand.below.tooltip", remaining)
        }

    DisableSelection {
        Tooltip(tooltip = { Text(tooltip) }) {
            // The order matters: clip comes first, then the opaque backdrop and the tint drawn
            // over it, then the border. The first padding is spacing outside the pill and the last
            // is space inside it, around the text. The click indication is null, so the color
            // change is the only press feedback.
            Box(
                modifier =
                    Modifier.padding(vertical = 2.dp)
                        .clip(interactingShape)
                        .background(backdropColor, interactingShape)
                        .background(backgroundColor, interactingShape)
                        .border(
                            width = 1.dp,
                            color = borderColor,
                            shape = interactingShape,
                        )
                        .hoverable(interactionSource)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Button,
                        ) {
                            // A pointer click can leave the control focused, and focus alone keeps
                            // the highlight on, so focus is cleared and the highlight goes away
                            // once the pointer leaves. When the button is activated by keyboard,
                            // isHovered is false and focus stays.
                            if (isHovered) {
                                focusManager.clearFocus()
                            }
                            // After expansion, recomposition reads the count again, and if it has
                            // dropped to zero the early returns remove the control.
                            expander.expand(hunkIndex, direction)
                        }
                        .semantics { contentDescription = tooltip }
                        .padding(horizontal = 8.dp, vertical = 1.dp)
                        .testTag("DiffExpandControl_${hunkIndex}_${direction.name}")
            )
            {
                // The label shows the count read in this composition, with a plus sign and small
                // type.
                Text(text = "+${remaining}", style = JewelTheme.typography.small)
            }
        }
    }
}

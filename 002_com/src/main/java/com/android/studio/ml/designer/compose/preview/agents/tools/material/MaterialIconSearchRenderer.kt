/*
 * Shows the icon-choice step of a material symbol search as a grid of clickable cards, three per
 * row. SymbolChoiceGrid always shows the first three options and hides the rest behind a show-more
 * toggle. Each OptionCard asks the controller for its image, then reads the controller's
 * optionImages and optionLoadFailures maps to pick an error label, a tinted image or a spinner.
 * Clicking a card builds a MaterialSymbolSelection from the option name and the payload's
 * varString and colorString, and passes it to the payload's onChoiceSelected callback when one is
 * set. toComposeColor turns the payload's hex color into the tint.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun SymbolChoiceGrid(state: MaterialIconSearchStatus.WaitingForChoice, payload: MaterialIconSearchPayload<*>, controller: MaterialIconSearchController) {
    // Held with remember only, so the grid starts collapsed again whenever it re-enters
    // composition.
    var isExpanded by remember { mutableStateOf(false) }

    // Keyed on state.options so the split is recomputed only when the list changes; for example,
    // seven options give a first row of options 1 to 3 and remainingRows of [4, 5, 6] and [7].
    val firstRowOptions = remember(state.options) { state.options.take(3) }
    val remainingRows = remember(state.options) {
        // With three or fewer options there is nothing to reveal, so remainingRows is empty and no
        // toggle is drawn.
        if (state.options.size > 3) {
            state.options.drop(3).chunked(3)
        } else {
            emptyList()
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        SymbolOptionRow(options = firstRowOptions, payload = payload, controller = controller)

        if (remainingRows.isNotEmpty()) {
            if (!isExpanded) {
                Spacer(Modifier.height(12.dp))
                ExpandToggleButton(
                    text = SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.showMore"),
                    iconKey = AllIconsKeys.General.ChevronDown,
                    onClick = { isExpanded = true }
                )
            } else {
                // Each extra row is preceded by a 12 dp gap, matching the 12 dp spacing between
                // cards in a row.
                remainingRows.forEach { rowOptions ->
                    Spacer(Modifier.height(12.dp))
                    SymbolOptionRow(options = rowOptions, payload = payload, controller = controller)
                }
                Spacer(Modifier.height(12.dp))
                ExpandToggleButton(
                    text = SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.showLess"),
                    iconKey = AllIconsKeys.General.ChevronUp,
                    onClick = { isExpanded = false }
                )
            }
        }
    }
}

@Composable
private fun SymbolOptionRow(options: List<ChoiceOption>, payload: MaterialIconSearchPayload<*>, controller: MaterialIconSearchController) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        options.forEach { option ->
            OptionCard(
                option = option,
                payload = payload,
                controller = controller,
                modifier = Modifier.weight(1f)
            )
        }
        // Empty slots get weighted spacers so every card keeps a third of the width; a last row
        // with one option adds 3 - 1 = 2 spacers instead of stretching that card across the row.
        if (options.size < 3) {
            repeat(3 - options.size) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun ExpandToggleButton(text: String, iconKey: IconKey, onClick: () -> Unit) {
    // overrideDescendants makes the hand pointer show over the text and icon as well, and the
    // whole padded row is the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            style = JewelTheme.defaultTextStyle.copy(color = JewelTheme.globalColors.text.info)
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            key = iconKey,
            contentDescription = null,
            tint = JewelTheme.globalColors.text.info
        )
    }
}

@Composable
private fun OptionCard(option: ChoiceOption,
                               payload: MaterialIconSearchPayload<*>,
                               controller: MaterialIconSearchController,
                               modifier: Modifier = Modifier) {
    val style = payload.varString
    val name = option.name
    // The fetch runs when the card first appears and again whenever the option name or the
    // payload's style string changes; results arrive through the controller's maps read below.
    LaunchedEffect(name, style) {
        controller.fetchOptionImageIfNeeded(option.name, style)
    }

    // One interaction source is shared by hoverable and clickable, so the same hover state drives
    // both the background color and the click indication.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Translucent hover background derived from the theme colors
    val baseHoverColor = if (JewelTheme.isDark) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.borders.normal
    // Dark themes use a lower alpha, 0.12 against 0.25, on a different base color; without hover
    // the card stays transparent.
    val backgroundColor = if (isHovered) baseHoverColor.copy(alpha = if (JewelTheme.isDark) 0.12f else 0.25f) else Color.Transparent
    val borderColor = JewelTheme.globalColors.borders.normal
    // clip comes before hoverable and clickable so the click indication stays inside the rounded
    // corners, and padding comes after clickable so the padded area also takes clicks.
    Column(
        modifier = modifier
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = {
                    val selection = MaterialSymbolSelection(
                        name = option.name,
                        settings = payload.varString,
                        color = payload.colorString
                    )
                    payload.onChoiceSelected?.invoke(selection)
                }
            )
            .padding(horizontal = 8.dp, vertical = 16.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the first element of the stored pair is drawn here; it stays null until the
        // controller has stored an image for this name.
        val currentFrame = controller.optionImages[option.name]?.first
        // Comparing with true treats a missing entry as no failure.
        val hasError = controller.optionLoadFailures[option.name] == true

        // A recorded failure wins over any stored image, and the spinner shows only while neither
        // exists.
        if (hasError) {
            Text(
                text = SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.error"),
                modifier = Modifier.size(24.dp),
                color = JewelTheme.globalColors.text.error
            )
        } else if (currentFrame != null) {
            // Keyed on the frame so the painter is rebuilt only when a new image arrives, not on
            // every hover change.
            val painter = remember(currentFrame) { currentFrame.toPainter() }

            // A blank or unparseable color string falls back to the theme's normal text color.
            val hexTint = payload.colorString.toComposeColor()
            val composeTint = if (hexTint != null) {
                hexTint
            } else {
                JewelTheme.globalColors.text.normal
            }

            Image(
                painter = painter,
                contentDescription = option.name,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(composeTint)
            )
        } else {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }

        Spacer(Modifier.height(4.dp))

        Text(
            text = option.name,
            style = JewelTheme.defaultTextStyle
        )
    }
}

/**
 * Returns null for null or blank input, then strips a leading "#" and then a leading "0x"; for
 * example "#336699" becomes "336699".
 */
fun String?.toComposeColor(): Color? {
    if (this.isNullOrBlank()) return null
    val hex = this.trim().removePrefix("#").removePrefix("0x")

    return try {
        when (hex.length) {
            // Six digits get an opaque alpha: "336699" becomes "FF336699", parsed as a Long and
            // narrowed to Int, which keeps the ARGB bits that Color(Int) expects.
            6 -> {
                // RGB -> ARGB (Opaque)
                val colorValue = ("FF$hex").toLong(16).toInt()
                Color(colorValue)
            }
            // Eight digits are read with alpha first, so "80336699" is the same color at about
            // half opacity.
            8 -> {
                // ARGB
                val colorValue = hex.toLong(16).toInt()
                Color(colorValue)
            }
            else -> null
        }
    } catch (_: Exception) {
        // Non-hex characters make toLong throw, and that case yields null like any length other
        // than 6 or 8, such as "#FFF".
        null
    }
}

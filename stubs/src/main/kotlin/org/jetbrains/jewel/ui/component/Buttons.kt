// Stand-in for Jewel's buttons (org.jetbrains.jewel.ui.component): filled and outlined buttons,
// icon buttons (plain, with an action and tooltip, toggleable), action buttons, chips, checkboxes
// and radio buttons, drawn with Compose foundation. Hovered, pressed, focused and disabled states
// take their own colours from the style.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.chipStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/** The interaction state of a button. */
data class ButtonState(val isEnabled: Boolean, val isFocused: Boolean, val isHovered: Boolean, val isPressed: Boolean)

/** The interaction state of an icon button; selected for a toggled-on toggleable button. */
data class IconButtonState(val isEnabled: Boolean, val isFocused: Boolean, val isHovered: Boolean, val isPressed: Boolean, val isSelected: Boolean)

@Composable
internal fun rememberButtonState(interactionSource: MutableInteractionSource, enabled: Boolean): ButtonState {
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  return ButtonState(enabled, focused, hovered, pressed)
}

@Composable
private fun ButtonImpl(onClick: () -> Unit, modifier: Modifier, enabled: Boolean, style: ButtonStyle, content: @Composable RowScope.() -> Unit) {
  val interactionSource = remember { MutableInteractionSource() }
  val state = rememberButtonState(interactionSource, enabled)
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .focusOutline(state.isFocused, shape, style.focusOutlineAlignment, style.metrics.focusOutlineExpand)
      .background(style.colors.backgroundFor(state), shape)
      .border(style.metrics.borderWidth, style.colors.borderFor(state), shape)
      .clickable(interactionSource, null, enabled, role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides style.colors.contentFor(state)) { content() }
  }
}

@Composable
fun DefaultButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.defaultButtonStyle,
  content: @Composable RowScope.() -> Unit,
) = ButtonImpl(onClick, modifier, enabled, style, content)

@Composable
fun OutlinedButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.outlinedButtonStyle,
  content: @Composable RowScope.() -> Unit,
) = ButtonImpl(onClick, modifier, enabled, style, content)

@Composable
fun IconButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  IconButtonImpl(modifier.clickable(interactionSource, null, enabled, role = Role.Button, onClick = onClick), enabled, focusable, false, style, interactionSource, content)
}

@Composable
private fun IconButtonImpl(
  modifier: Modifier,
  enabled: Boolean,
  focusable: Boolean,
  selected: Boolean,
  style: IconButtonStyle,
  interactionSource: MutableInteractionSource,
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  val buttonState = rememberButtonState(interactionSource, enabled)
  val state = IconButtonState(enabled, buttonState.isFocused, buttonState.isHovered, buttonState.isPressed, selected)
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Box(
    modifier
      .focusable(enabled && focusable, interactionSource)
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .background(style.colors.backgroundFor(state), shape)
      .border(style.metrics.borderWidth, style.colors.borderFor(state), shape)
      .padding(style.metrics.padding),
    contentAlignment = Alignment.Center,
  ) {
    CompositionLocalProvider(LocalContentColor provides if (enabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled) {
      content(state)
    }
  }
}

/** An icon button that shows [tooltip] on hover. */
@Composable
fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  colorFilter: ColorFilter? = null,
  iconClass: Class<*> = key.iconClass,
  tooltip: (@Composable () -> Unit)? = null,
) {
  // The iconClass argument is never used here, so the icon is found from the key alone through
  // rememberIconPainter; Jewel's IconActionButton passes iconClass on so that the icon is loaded
  // from that class's resources.
  val button = @Composable {
    IconButton(onClick, modifier, enabled) {
      Icon(rememberIconPainter(key), contentDescription, Modifier, colorFilter)
    }
  }
  if (tooltip != null) Tooltip(tooltip, content = button) else button()
}

/** An icon button that stays selected while [checked]. */
@Composable
fun ToggleableIconButton(
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  IconButtonImpl(
    modifier.toggleable(checked, interactionSource, null, enabled, Role.Checkbox, onCheckedChange),
    enabled,
    true,
    checked,
    style,
    interactionSource,
    content,
  )
}

/** A flat button that highlights on hover, with an optional tooltip. */
@Composable
fun ActionButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltip: (@Composable () -> Unit)? = null,
  content: @Composable BoxScope.() -> Unit,
) {
  val button = @Composable { IconButton(onClick, modifier, enabled) { content() } }
  if (tooltip != null) Tooltip(tooltip, content = button) else button()
}

/** A rounded, clickable label; selected chips take the selected colours. */
@Composable
fun Chip(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  selected: Boolean = false,
  style: ChipStyle = JewelTheme.chipStyle,
  onClick: () -> Unit = {},
  content: @Composable RowScope.() -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val state = rememberButtonState(interactionSource, enabled)
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier
      .background(style.colors.backgroundFor(state, selected), shape)
      .border(style.metrics.borderWidth, style.colors.borderFor(state, selected), shape)
      .clickable(interactionSource, null, enabled, role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides style.colors.contentFor(state, selected)) { content() }
  }
}

@Composable
private fun checkColors(state: ButtonState, on: Boolean): Pair<Color, Color> {
  val accent = JewelTheme.globalColors.outlines.focused
  val border = if (!state.isEnabled) JewelTheme.globalColors.borders.disabled else if (on || state.isFocused) accent else JewelTheme.globalColors.borders.normal
  val fill =
    when {
      !state.isEnabled -> JewelTheme.globalColors.borders.disabled
      on -> if (state.isPressed || state.isHovered) accent.copy(alpha = 0.8f) else accent
      state.isHovered -> JewelTheme.globalColors.borders.normal.copy(alpha = 0.3f).compositeOver(JewelTheme.globalColors.paneBackground)
      else -> JewelTheme.globalColors.paneBackground
    }
  return fill to border
}

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
  val interactionSource = remember { MutableInteractionSource() }
  val state = rememberButtonState(interactionSource, enabled)
  val (fill, border) = checkColors(state, checked)
  val mark = if (enabled) Color.White else JewelTheme.globalColors.text.info
  val shape = RoundedCornerShape(3.dp)
  Box(
    modifier
      .size(16.dp)
      .then(if (onCheckedChange != null) Modifier.toggleable(checked, interactionSource, null, enabled, Role.Checkbox, onCheckedChange) else Modifier)
      .background(fill, shape)
      .border(1.dp, border, shape)
  ) {
    if (checked) {
      Canvas(Modifier.size(16.dp)) {
        val w = size.width
        val path = androidx.compose.ui.graphics.Path().apply { moveTo(w * 0.25f, w * 0.5f); lineTo(w * 0.43f, w * 0.7f); lineTo(w * 0.75f, w * 0.3f) }
        drawPath(path, mark, style = DrawStroke(width = w * 0.12f))
      }
    }
  }
}

@Composable
fun RadioButton(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  val interactionSource = remember { MutableInteractionSource() }
  val state = rememberButtonState(interactionSource, enabled)
  val (fill, border) = checkColors(state, selected)
  Box(
    modifier
      .size(16.dp)
      .selectable(selected, interactionSource, null, enabled, Role.RadioButton, onClick)
      .background(if (selected) Color.Transparent else fill, CircleShape)
      .border(if (selected) 5.dp else 1.dp, if (selected) fill else border, CircleShape)
  )
}

/** A radio button followed by its label; clicking either selects it. */
@Composable
fun RadioButtonRow(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  Row(modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
    RadioButton(selected, onClick, Modifier.padding(end = 6.dp), enabled)
    Text(text, color = if (enabled) Color.Unspecified else JewelTheme.globalColors.text.disabled)
  }
}

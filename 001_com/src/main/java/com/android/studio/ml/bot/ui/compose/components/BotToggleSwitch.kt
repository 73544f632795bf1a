/*
 * Draws a two-state switch: a rounded track with a circular thumb that slides and changes colour.
 * It holds no checked state of its own, so a click only calls onCheckedChange, and the caller must
 * pass the new checked value back to move the thumb. The only local state is focus, which toggles
 * the outline. Both animations share one duration.
 */
package com.android.studio.ml.bot.ui.compose.components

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.focusOutline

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
  // Set by onFocusChanged below and read only to show or hide the focus outline.
  var isFocused by remember { mutableStateOf(false) }
  val isDark = JewelTheme.isDark
  // The track keeps one colour in both states, so only the thumb's colour and position show
  // whether the switch is checked.
  val trackOffColor = Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt())
  val thumbCheckedColor = Color(if (isDark) 0xFF548AF7.toInt() else 0xFF3574F0.toInt())
  val thumbUncheckedColor = Color(if (isDark) 0xFF6F737A.toInt() else 0xFFA8ADBD.toInt())
  // With the defaults this is (20 - 18) / 2 = 1dp, and thumbSize must not exceed trackHeight
  // because padding rejects a negative value.
  val thumbPadding = (trackHeight - thumbSize) / 2
  // Distance the thumb travels inside the padded track when checked.
  val thumbTranslationX = trackWidth - thumbSize - thumbPadding * 2
  // With the defaults the checked target is 40 - 18 - 2 = 20dp, measured from the start of the
  // padded area.
  val thumbOffset by
    animateDpAsState(
      targetValue = if (checked) thumbTranslationX else 0.dp,
      animationSpec = tween(durationMillis = ANIMATION_DURATION_MS),
      label = "toggle_switch_thumb_offset",
    )
  val thumbColor by
    animateColorAsState(
      targetValue = if (checked) thumbCheckedColor else thumbUncheckedColor,
      animationSpec = tween(durationMillis = ANIMATION_DURATION_MS),
      label = "toggle_switch_thumb_color",
    )
  // Half the height rounds the ends into a pill, and the outline reuses the same shape.
  val shape = RoundedCornerShape(trackHeight / 2)

  // Padding comes last so it insets only the thumb, while the background and click area still
  // cover the whole track.
  Box(
    modifier =
      modifier
        .onFocusChanged { isFocused = it.isFocused }
        .size(width = trackWidth, height = trackHeight)
        .focusOutline(
          showOutline = isFocused,
          outlineShape = shape,
          alignment = Stroke.Alignment.Outside,
          expand = 2.dp,
        )
        .background(color = trackOffColor, shape = shape)
        .toggleable(
          value = checked,
          onValueChange = onCheckedChange,
          role = Role.Switch,
        )
        .pointerHoverIcon(PointerIcon.Hand)
        .padding(all = thumbPadding),
    contentAlignment = Alignment.CenterStart,
  ) {
    Box(
      modifier =
        Modifier
          .offset { IntOffset(x = thumbOffset.roundToPx(), y = 0) }
          .size(thumbSize)
          .background(color = thumbColor, shape = CircleShape),
    )
  }
}

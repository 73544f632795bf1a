/*
 * Draws a small clickable icon button for the entry panel. One interaction source feeds both hover
 * tracking and clicks, and the hover state drives the background track and the optional hover
 * icon. The button is built as a composable lambda so it can be wrapped in a tooltip or drawn
 * directly.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icon.IconKey

/** How an [IconActionButton] draws its track: always ([DEFAULT]), or only while hovered ([GHOST]). */
enum class IconButtonStyle { DEFAULT, GHOST }

/** A button of one icon ([size]) in a [buttonSize] box, with [tooltip] on hover and [iconOnHoverKey] shown while hovered. */
@Composable
internal fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  tooltip: (@Composable () -> Unit)? = null,
  iconButtonStyle: IconButtonStyle = IconButtonStyle.DEFAULT,
  size: Dp = 16.dp,
  buttonSize: Dp = 24.dp,
  iconOnHoverKey: IconKey? = null,
  drawTrackOnHover: Boolean = true,
  indication: Indication? = LocalIndication.current,
) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  // DEFAULT always draws the track; GHOST draws it only while hovered and drawTrackOnHover is
  // true, so GHOST with drawTrackOnHover false never shows one.
  val track = iconButtonStyle == IconButtonStyle.DEFAULT || (drawTrackOnHover && hovered)
  val button = @Composable {
    Box(
      modifier
        .then(if (track) Modifier.background(JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp)) else Modifier)
        .hoverable(interaction)
        .clickable(interaction, indication, onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      // The inner box fixes the area at buttonSize and centres the icon at size inside it, 16 in
      // 24 by default.
      Box(Modifier.size(buttonSize), contentAlignment = Alignment.Center) {
        // Falls back to key whenever iconOnHoverKey is null.
        Icon(if (hovered && iconOnHoverKey != null) iconOnHoverKey else key, contentDescription, Modifier.size(size))
      }
    }
  }
  // Without a tooltip the lambda is invoked in place.
  if (tooltip != null) Tooltip(tooltip, content = button) else button()
}

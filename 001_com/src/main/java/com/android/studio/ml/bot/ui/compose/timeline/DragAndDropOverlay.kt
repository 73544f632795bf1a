/*
 * Draws a rounded drop-target highlight with an attach icon and a localized drag-and-drop hint,
 * fading it in or out when visible changes. Three separate animated alphas drive the border, the
 * background fill and the icon-and-text row, and the box stays composed only while the content
 * alpha is above zero.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

/**
 * A composable which provides the drop target overlay.
 *
 * This displays a highlighted area with an icon and a drag-and-drop hint message.
 * The visibility of the overlay is controlled by the [visible] parameter.
 *
 * @param visible Whether the overlay should be visible
 * @param modifier Modifier to setup layout properties
 */
@Composable
fun DragAndDropOverlay(
  visible: Boolean,
  modifier: Modifier = Modifier,
) {

  val borderAlpha by animateFloatAsState(
    targetValue = if (visible) 1f else 0f,
    label = "d&d-border"
  )

  // The fill tops out at 0.65 alpha, so it stays partly see-through even when fully shown.
  val backgroundAlpha by animateFloatAsState(
    targetValue = if (visible) 0.65f else 0f,
    label = "d&d-bg"
  )

  val contentAlpha by animateFloatAsState(
    targetValue = if (visible) 1f else 0f,
    label = "d&d-alpha"
  )

  // Gating on the animated value rather than on visible lets a fade-out play: when visible turns
  // false, contentAlpha moves from 1 toward 0, the box keeps drawing with falling alpha, and it is
  // dropped only once the value reaches 0.
  if (contentAlpha > 0f) {
    // The same shape goes to background and border so the fill and outline share the same rounded
    // corners.
    val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.QueryBox.cornerSize)
    Box(
      modifier = modifier.background(
        StudioBotComposeUi.Timeline.QueryBox.dropOverlayBackgroundColor.copy(alpha = backgroundAlpha), shape
      ).border(
        width = JewelTheme.globalMetrics.outlineWidth,
        color = StudioBotComposeUi.Timeline.QueryBox.dropOverlayBorderColor.copy(alpha = borderAlpha),
        shape = shape
      ), contentAlignment = Alignment.Center
    ) {
      // Alpha on the row fades the icon and hint together, apart from the border and fill
      // animations.
      Row(modifier = Modifier.alpha(contentAlpha), verticalAlignment = Alignment.CenterVertically) {
        Icon(
          key = SmlIconsCompose.attach,
          contentDescription = null,
          tint = StudioBotComposeUi.Timeline.QueryBox.dropOverlayForegroundColor
        )
        Spacer(Modifier.width(4.dp))
        Text(
          text = SmlBundle.message("sml.studiobot.timeline.queryBox.dragAndDropHint"),
          color = StudioBotComposeUi.Timeline.QueryBox.dropOverlayForegroundColor
        )
      }
    }
  }
}

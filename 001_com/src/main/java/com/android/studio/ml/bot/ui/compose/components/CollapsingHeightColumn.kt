package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.android.tools.adtui.compose.component.ExpandableContainer

import kotlin.math.max

/**
 * A composable that applies an expandable/collapsible container and optionally renders a bottom bar.
 *
 * @param expanded True if the container is expanded, false otherwise.
 * @param scrimColor Determines the color of the scrim overlay at the bottom of the collapsed content.
 *                   **This color MUST match the background (or container) color of the parent**
 *                   to ensure the scrim effect is visually seamless
 * @param modifier [Modifier] to be applied to the column
 * @param scrimHeight The height of the scrim at the bottom of the collapsed content
 * @param maxCollapsedHeight The maximum height the container can grow to before collapsing
 * @param maxExpandedHeight The maximum height the container can grow to before expanding
 * @param onExpandableChange Callback invoked when the expandable state changes
 * @param bottomBar Optional bottom bar composable
 * @param content The content to be displayed inside the container
 */
@Composable
fun CollapsingHeightColumn(
  expanded: Boolean,
  scrimColor: Color,
  modifier: Modifier = Modifier,
  scrimHeight: Dp = 40.dp,
  maxCollapsedHeight: Dp = 300.dp,
  maxExpandedHeight: Dp = Dp.Unspecified,
  onExpandableChange: (Boolean) -> Unit = {},
  bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  var canExpand by remember { mutableStateOf(false) }
  // Stays 0 until the first size callback, so the first brush is a zero-length gradient; the scrim
  // is drawn only once canExpand is set.
  var contentHeightPx by remember { mutableFloatStateOf(0f) }
  val scrimHeightPx = with(LocalDensity.current) { scrimHeight.toPx() }
  // Recreate scrim brush when color changes
  val scrimBrush = remember(scrimColor, contentHeightPx, scrimHeightPx) {
    Brush.verticalGradient(
      colors = listOf(Color.Transparent, scrimColor),
      startY = max(contentHeightPx - scrimHeightPx, contentHeightPx / 2f),
      endY = contentHeightPx,
    )
  }
  // Cache callbacks so they are stable for recomposition
  val drawScrim = remember(scrimBrush) {
    { scope: ContentDrawScope ->
      scope.drawContent()
      // The rect takes the full draw size, so the brush must use the same pixel height that
      // onSizeChanged reported, or the gradient would not end at the bottom edge.
      scope.drawRect(scrimBrush)
    }
  }

  // Update content height for computing scrim position
  val onSize = remember {
    { size: IntSize ->
      contentHeightPx = size.height.toFloat()
    }
  }

  // Synchronize own expand status and notify main expandable logic
  val onChange = remember(onExpandableChange) {
    { expandable: Boolean ->
      canExpand = expandable
      // Local state is updated before the caller is notified, so the scrim and bottom bar follow
      // the container's own decision instead of the caller's.
      onExpandableChange(expandable)
    }
  }

  // Apply onSize and draw scrim if it can be expanded and not already expanded
  val scrimModifier = Modifier
    .onSizeChanged(onSize)
    .run {
      // No scrim while expanded, because no content is hidden then.
      if (canExpand && !expanded)
        drawWithContent(drawScrim)
      else this
    }

  // The caller's modifier goes on the outer column, while sizing and scrim go on the container
  // alone, so the bar stays outside the faded area.
  Column(modifier = modifier) {
    ExpandableContainer(
      expanded = expanded,
      onExpandableChange = onChange,
      modifier = scrimModifier,
      maxCollapsedHeight = maxCollapsedHeight,
      maxExpandedHeight = maxExpandedHeight,
      content = content
    )

    // The bottom bar is shown only when the content overflows maxCollapsedHeight, so there is
    // nothing to toggle when it fits.
    if (canExpand) {
      bottomBar?.invoke(this)
    }
  }
}

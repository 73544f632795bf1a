// Stand-in for the Android IDE's expandable container (com.android.tools.adtui.compose.component):
// shows its content up to a collapsed height, or up to an expanded height when expanded, and
// reports whether the content is taller than the collapsed height.
package com.android.tools.adtui.compose.component

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified

@Composable
fun ExpandableContainer(
  expanded: Boolean,
  onExpandableChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  maxCollapsedHeight: Dp,
  maxExpandedHeight: Dp = Dp.Unspecified,
  content: @Composable () -> Unit,
) {
  var expandable by remember { mutableStateOf<Boolean?>(null) }
  LaunchedEffect(expandable) { expandable?.let(onExpandableChange) }
  Layout({ Box { content() } }, modifier.clipToBounds()) { measurables, constraints ->
    val placeable = measurables.single().measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
    val collapsedPx = maxCollapsedHeight.roundToPx()
    expandable = placeable.height > collapsedPx
    val limit = if (!expanded) collapsedPx else if (maxExpandedHeight.isSpecified) maxExpandedHeight.roundToPx() else Int.MAX_VALUE
    val height = minOf(placeable.height, limit).coerceIn(constraints.minHeight, constraints.maxHeight)
    layout(placeable.width, height) { placeable.place(0, 0) }
  }
}

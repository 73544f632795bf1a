/*
 * Composables for a change-review navigation pane. FileIcon looks up an icon from a file name's
 * type. bringIntoViewOnSelection scrolls its content into view once the content is placed and
 * selected. OverviewNavigationItemRow is a clickable, single-line row whose background shows
 * selection or hover. PaneDivider reports horizontal drags, in dp, to its caller so the caller can
 * resize the pane.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileTypeManager
import kotlinx.coroutines.CompletableDeferred

@ViewerComposable
@Composable
fun FileIcon(fileName: String, modifier: Modifier = Modifier) {
  // If the file type resolved from the name has no icon, the generic Any_type icon is used
  // instead.
  val icon = FileTypeManager.getInstance().getFileTypeByFileName(fileName).icon ?: AllIcons.FileTypes.Any_type
  Icon(
    icon = icon,
    contentDescription = null,
    modifier = modifier,
    tint = SwingTheme.colors { current }
  )
}

/** Brings [content] into view once it has been placed, whenever it is selected. */
@Composable
private fun bringIntoViewOnSelection(isSelected: Boolean, content: @Composable () -> Unit) {
  // Both objects are remembered so they survive recomposition. The deferred is completed by the
  // first placement, and later placements do not change it.
  val bringIntoView = remember { BringIntoViewRequester() }
  val placedDeferred = remember { CompletableDeferred<Unit>() }

  // Keying on isSelected restarts the effect whenever selection changes. The await holds the
  // scroll request until the Box has been placed, and nothing happens while the item is not
  // selected.
  LaunchedEffect(placedDeferred, isSelected) {
    placedDeferred.await()
    if (isSelected) bringIntoView.bringIntoView()
  }

  Box(
    modifier = Modifier.bringIntoViewRequester(bringIntoView).onPlaced {
      // Calling complete on an already-completed deferred has no effect, so repeated placements
      // are harmless.
      placedDeferred.complete(Unit)
    },
    content = { content() }
  )
}

@ViewerComposable
@Composable
private fun OverviewNavigationItemRow(
  isSelected: Boolean,
  onClick: () -> Unit
) {
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Selection takes precedence over hover. A hovered row that is also selected shows the active
  // colour.
  val rowBackground = when {
    isSelected -> SwingTheme.colors { active }
    isHovered -> SwingTheme.colors { hovered }
    else -> Color.Transparent
  }

  // Clipping comes before clickable, so the click indication is drawn within RowShape, matching
  // the background shape.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = RowsMinHeight)
      .hoverable(interactionSource)
      .background(color = rowBackground, shape = RowShape)
      .clip(RowShape)
      .clickable(onClickLabel = ChangeReviewBundle("it.navigation.overview"), onClick = onClick),
    contentAlignment = Alignment.CenterStart
  ) {
    Text(
      text = ChangeReviewBundle("it.navigation.overview"),
      style = SwingTheme.textStyles { body },
      color = SwingTheme.colors { current },
      modifier = Modifier.padding(horizontal = PaneMargin, vertical = ItemVerticalPadding),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

@ViewerComposable
@Composable
fun PaneDivider(onDragAmount: (Float) -> Unit) {
  val interactionSource = remember { MutableInteractionSource() }
  val isDividerHovered by interactionSource.collectIsHoveredAsState()
  // Recomputed only when the hover state flips.
  val dividerColor = remember(isDividerHovered) {
    if (isDividerHovered) DividerColor_Rest else DividerColor
  }
  val density = LocalDensity.current
  Box(
    modifier = Modifier
      .fillMaxHeight()
      .width(DividerThickness)
      .hoverable(interactionSource)
      .draggable(
        orientation = Orientation.Horizontal,
        state = rememberDraggableState { delta ->
          val width = with(density) { delta.toDp() }
          onDragAmount(width.value)
        }
      )
  ) {
    // Hover and drag respond across the whole DividerThickness-wide outer box. Only this 1 dp line
    // at its end edge is drawn.
    Box(
      modifier = Modifier
        .fillMaxHeight()
        .align(Alignment.CenterEnd)
        .requiredWidth(1.dp)
        .background(dividerColor)
    )
  }
}

/*
 * Lays out the change-review navigation pane and gives a predicate over Feature change types.
 * NavigationPane converts a pixel width to dp and stacks ChangesList, an 8dp spacer and
 * BottomActions in one scrolling column. A single scroll state is shared by the Jewel container
 * and that column.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

// Left navigation pane: a full-height box of the given pixel width holding a vertically scrollable list.
@Composable
fun NavigationPane(
  viewModel: ChangeReviewViewModel,
  leftPaneWidthPx: Float,
  modifier: Modifier = Modifier,
) {
  // Density is needed to turn the pixel width into dp; for example, 300px at density 2 gives
  // 150dp.
  val density = LocalDensity.current
  // The scroll state is remembered across recompositions and passed to both the container and the
  // Column, so the scrollbar follows the column's position.
  val leftScrollState = rememberScrollState()

  Box(
    modifier =
      modifier
        .width(with(density) { leftPaneWidthPx.toDp() })
        .fillMaxHeight()
        .testTag("NavigationPane"),
    contentAlignment = Alignment.TopStart,
  ) {
    VerticallyScrollableContainer(
      modifier = Modifier.fillMaxSize(),
      scrollState = leftScrollState,
    ) {
      Column(modifier = Modifier.verticalScroll(state = leftScrollState)) {
        ChangesList(viewModel = viewModel)
        Spacer(modifier = Modifier.height(8.dp))
        BottomActions(viewModel = viewModel)
      }
    }
  }
}

/**
 * Returns true only for ADDED, DELETED, RENAMED or MODIFIED, and false for any other change type.
 */
internal fun isChange(file: Feature): Boolean {
  return file.changeType in
    setOf(
      Feature.ChangeType.ADDED,
      Feature.ChangeType.DELETED,
      Feature.ChangeType.RENAMED,
      Feature.ChangeType.MODIFIED,
    )
}

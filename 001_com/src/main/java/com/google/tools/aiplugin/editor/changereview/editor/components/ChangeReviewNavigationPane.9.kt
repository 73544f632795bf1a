package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.typography

// The navigation pane lays out the overview row, the change groups and the
// progress row shown while themes are being generated.
@Composable
fun NavigationPane(
  viewModel: ChangeReviewViewModel,
  leftScrollState: ScrollState,
) {
  val density = LocalDensity.current
  VerticallyScrollableContainer(scrollState = leftScrollState) {
    Column(
      modifier = Modifier
        .padding(vertical = 16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start
    ) {
      val isOverviewSelected by viewModel.navigationController.isOverviewSelected.collectAsState()
      // Keyed on the flag, so the pane scrolls to the top when the overview becomes selected or
      // starts selected; choosing it again while already selected does not relaunch the scroll.
      LaunchedEffect(isOverviewSelected) {
        if (isOverviewSelected) {
          leftScrollState.animateScrollTo(0)
        }
      }
      OverviewNavigationItemRow(isOverviewSelected, viewModel.navigationController::selectOverview)
      val visibleNavigationGroups by viewModel.navigationController.visibleNavigationGroups.collectAsState()
      val textMeasurer = rememberTextMeasurer()
      val lineCountTextStyle = lineCountTextStyle()
      // Keep the add and delete columns separately aligned across all files, even if one kind is
      // empty or missing in some rows.
      val (maximumAddedCountWidth, maximumDeletedCountWidth) = remember(
        visibleNavigationGroups,
        textMeasurer,
        lineCountTextStyle,
        density
      ) {
        val codeItems = visibleNavigationGroups.flatMap { group -> group.codeItems }
        // Zero counts are left out of the measurement, so a column where every file has a zero
        // count reserves 0.dp; distinct() measures each count once, since equal strings give equal
        // widths.
        val maximumAddedCountWidth =
          codeItems
            .asSequence()
            .map { codeItem -> codeItem.addedCount }
            .filter { addedCount -> addedCount > 0 }
            .distinct()
            .maxOfOrNull { addedCount ->
              with(density) {
                // The sign is measured with the digits, so for counts 3 and 120 the texts "+3" and
                // "+120" are measured and the wider one sets the column width.
                textMeasurer.measure("+$addedCount", lineCountTextStyle).size.width.toDp()
              }
            } ?: 0.dp
        val maximumDeletedCountWidth =
          codeItems
            .asSequence()
            .map { codeItem -> codeItem.deletedCount }
            .filter { deletedCount -> deletedCount > 0 }
            .distinct()
            .maxOfOrNull { deletedCount ->
              with(density) {
                textMeasurer.measure("-$deletedCount", lineCountTextStyle).size.width.toDp()
              }
            } ?: 0.dp
        maximumAddedCountWidth to maximumDeletedCountWidth
      }
      for (group in visibleNavigationGroups) {
        NavigationGroup(
          group = group,
          viewModel = viewModel,
          addedCountWidth = maximumAddedCountWidth,
          deletedCountWidth = maximumDeletedCountWidth
        )
      }
      val progressStatus by viewModel.generationProgress.collectAsState()
      // This row sits after the last group and is shown only during the GENERATING_THEMES stage.
      if (progressStatus is ReviewGenerationProgress.GENERATING_THEMES) {
        // The order of the modifiers matters: the first padding is an outer margin, the clip and
        // tinted background fill only the space inside it, and the second padding insets the
        // content within that rounded box.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BASE_HORIZONTAL_PADDING)
            .clip(RoundedCornerShape(CORNER_RADIUS))
            .background(JewelTheme.globalColors.panelBackground.copy(alpha = 0.5f))
            .padding(
              horizontal = BASE_HORIZONTAL_PADDING,
              vertical = VERTICAL_ROW_PADDING
            )
            .testTag("GeneratingThemesProgressRow"),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start
        ) {
          CircularProgressIndicator(Modifier.size(16.dp))
          Spacer(Modifier.width(8.dp))
          Text(
            text = ChangeReviewBundle.message("change.review.generating.themes"),
            style = JewelTheme.typography.regular,
            color = JewelTheme.globalColors.text.info
          )
        }
      }
    }
  }
}

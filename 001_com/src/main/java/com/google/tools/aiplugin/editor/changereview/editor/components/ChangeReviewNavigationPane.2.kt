package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** A hoverable, clickable row with the overview title and a weighted spacer. */
@Composable
private fun OverviewNavigationItemRow(
  isSelected: Boolean,
  onClick: () -> Unit
) {
  // remember keeps this one source across recompositions. Hoverable and clickable share it, so the
  // hover state drives the background.
  val interactionSource = remember { MutableInteractionSource() }
  val isHoveredState = interactionSource.collectIsHoveredAsState()

  // Order matters: the outer padding comes before clip and background, so the rounded highlight is
  // inset from the pane edges. Clip comes before background so the fill gets rounded corners.
  val baseModifier = Modifier
    .fillMaxWidth()
    .padding(horizontal = BASE_HORIZONTAL_PADDING)
    .clip(RoundedCornerShape(CORNER_RADIUS))
    .itemRowBackground(
      isSelected = isSelected,
      isHovered = isHoveredState.value
    )
    .then(Modifier.hoverable(interactionSource).pointerHoverIcon(PointerIcon.Hand))

  // indication = null turns off the default press effect, leaving the hover or selection
  // background as the only visual feedback. The padding is applied after clickable, so the padded
  // area is clickable too.
  val finalModifier = baseModifier
    .clickable(
      interactionSource = interactionSource,
      indication = null,
      onClick = onClick
    )
    .padding(
      horizontal = BASE_HORIZONTAL_PADDING,
      vertical = VERTICAL_ROW_PADDING
    )
    .testTag("OverviewItemRow")

  Row(
    modifier = finalModifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = ChangeReviewBundle.message("change.review.overview.title"),
      style = JewelTheme.typography.regular,
      color = JewelTheme.globalColors.text.normal,
      fontWeight = FontWeight.Bold
    )
    Spacer(modifier = Modifier.weight(1f))
  }
}

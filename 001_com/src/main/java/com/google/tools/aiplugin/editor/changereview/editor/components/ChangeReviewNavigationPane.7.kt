package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.NavigationPaneModel
import com.intellij.openapi.vcs.FileStatus
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

// Draws one code entry row in the navigation pane.
@Composable
fun NavigationCodeEntry(
  item: NavigationPaneModel.CodeEntry,
  groupId: String,
  viewModel: ChangeReviewViewModel,
  addedColumnWidth: Dp,
  deletedColumnWidth: Dp,
) {
  val reviewedItemIds by viewModel.navigationController.reviewedNavigationItemIds.collectAsState()
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val selectedItemId by viewModel.navigationController.selectedNavigationItemId.collectAsState()
  val isSelectionInactive by viewModel.navigationController.isNavigationSelectionInactive.collectAsState()
  // A row counts as selected when the selected id is any one of its chunk ids; a null selection
  // leaves every row unselected.
  val isSelected = selectedItemId != null && item.chunkIds.contains(selectedItemId)

  // Text and diff colors
  val infoTextColor = JewelTheme.globalColors.text.info
  val normalTextColor = JewelTheme.globalColors.text.normal
  val defaultAddedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
  val defaultDeletedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus

  // The platform's file-status color is used when it is defined; otherwise the theme's diff color
  // is used.
  val addedColor = remember(defaultAddedColor) {
    FileStatus.ADDED.color?.let { Color(it.rgb) } ?: defaultAddedColor
  }
  val deletedColor = remember(defaultDeletedColor) {
    FileStatus.MERGED_WITH_CONFLICTS.color?.let { Color(it.rgb) } ?: defaultDeletedColor
  }
  val lineCountStyle = lineCountTextStyle()

  // The first padding sits outside the clip, so the rounded background is inset. The second
  // padding sits inside the clickable, so the padded area is both highlighted and clickable. The
  // hover and click handlers share one interaction source so that hovering drives the background;
  // indication is null, so only itemRowBackground shows the row's state.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .bringIntoViewOnSelection(isSelected)
      .padding(horizontal = BASE_HORIZONTAL_PADDING)
      .clip(RoundedCornerShape(6.dp))
      .itemRowBackground(
        isSelected = isSelected,
        isHovered = isHovered,
        isNavigationInactive = isSelectionInactive,
      )
      .hoverable(interactionSource)
      .pointerHoverIcon(PointerIcon.Hand)
      .clickable(
        interactionSource = interactionSource,
        indication = null
      ) {
        viewModel.navigationController.selectNavigationEntry(groupId, item.id)
      }
      .padding(horizontal = BASE_HORIZONTAL_PADDING, vertical = VERTICAL_ROW_PADDING)
      .testTag("ItemRow_${item.displayName}"),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {

    // Weight lets the name take the remaining width, which pushes the status row to the end.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Spacer(Modifier.width(BASE_INDENT))

      // Checkmark for reviewed status
      Box(
        modifier = Modifier.size(ICON_SIZE).testTag("NavigationItemCheckmarkBox_${item.id}"),
        contentAlignment = Alignment.Center
      ) {
        // The checkmark shows only once every chunk of the entry is reviewed; an entry with no
        // chunk ids counts as reviewed, since all() is true on an empty list.
        val isReviewed = item.chunkIds.all { it in reviewedItemIds }
        if (isReviewed) {
          val tooltipText = ChangeReviewBundle.message("change.review.item.reviewed.tooltip")
          Tooltip(tooltip = { reviewedTooltipText(tooltipText) }, content = { reviewedTooltipContent(tooltipText, item) })
        }
      }
      Spacer(Modifier.width(ICON_SPACING))

      // The icon is dimmed when the row repeats the file of the previous row.
      val fileIconModifier =
        if (item.isSameFileAsPrevious) Modifier.alpha(0.38f) else Modifier
      FileIcon(item.displayName, fileIconModifier.testTag("NavigationItemFileIcon_${item.id}"))
      Spacer(Modifier.width(ICON_SPACING))

      // Calculate the AnnotatedString for the Tooltip content
      val displayName = item.displayName
      val startLine = item.startLine
      val isNewFile = item.isNewFile
      val isDeletion = item.isDeletion
      val isSameFileAsPrevious = item.isSameFileAsPrevious
      
      // A ":line" suffix is added only for a positive start line, with null treated as 0, so
      // "Foo.kt" with line 42 shows "Foo.kt:42". New and deleted files never get the suffix.
      val fileNameAnnotatedString = remember(displayName, startLine, isNewFile, isDeletion, isSameFileAsPrevious, addedColor, deletedColor, normalTextColor, infoTextColor) {
        buildAnnotatedString {
          when {
            isSameFileAsPrevious -> {
              withStyle(SpanStyle(color = infoTextColor)) { append(displayName) }
              if ((startLine ?: 0) > 0) withStyle(SpanStyle(color = infoTextColor)) { append(":$startLine") }
            }
            isNewFile -> withStyle(SpanStyle(color = addedColor)) { append(displayName) }
            isDeletion -> {
              withStyle(SpanStyle(color = deletedColor, textDecoration = TextDecoration.LineThrough)) { append(displayName) }
            }
            else -> {
              withStyle(SpanStyle(color = normalTextColor)) { append(displayName) }
              if ((startLine ?: 0) > 0) withStyle(SpanStyle(color = infoTextColor)) { append(":$startLine") }
            }
          }
        }
      }

      Tooltip(tooltip = { fileNameTooltip(fileNameAnnotatedString) }, modifier = Modifier.weight(1f), content = { fileNameContent(item, fileNameAnnotatedString) })
    }

    Spacer(Modifier.width(6.dp))

    Row(
      modifier = Modifier.testTag("ItemStatus_${item.displayName}"),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Status badge (A/D) for added or deleted files
      if (item.isNewFile || item.isDeletion) {
        val badgeLetter = if (item.isNewFile) "A" else "D"
        val badgeColor = if (item.isNewFile) addedColor else deletedColor
        val contentDesc = if (item.isNewFile) ChangeReviewBundle.message("change.review.file.status.added") else ChangeReviewBundle.message("change.review.file.status.deleted")
        val tooltip = if (item.isNewFile) ChangeReviewBundle.message("change.review.item.status.added.tooltip") else ChangeReviewBundle.message("change.review.item.status.deleted.tooltip")
        FileStatusBadge(badgeLetter, badgeColor, Modifier.testTag("FileStatusBadge_${item.displayName}"), contentDesc, tooltip)
        // The spacer is added only when a line count follows the badge.
        if (item.addedLines > 0 || item.deletedLines > 0) Spacer(Modifier.width(6.dp))
      }

      val hasAdded = item.addedLines > 0
      val hasDeleted = item.deletedLines > 0
      // A column with a fixed width is kept even when its count is zero, so the counts of all rows
      // line up. For example, with a 30dp added column, a row with no added lines still reserves
      // 30dp. A width of 0dp sizes the column to its text.
      val hasAddedContent = addedColumnWidth > 0.dp || hasAdded
      val hasDeletedContent = deletedColumnWidth > 0.dp || hasDeleted
      if (hasAddedContent) {
        // Added counts align to the end and deleted counts to the start, so the two columns meet
        // at the gap between them.
        Box(modifier = if (addedColumnWidth > 0.dp) Modifier.width(addedColumnWidth) else Modifier, contentAlignment = Alignment.CenterEnd) {
          if (hasAdded) Text(text = "+${item.addedLines}", modifier = Modifier.testTag("ItemAddedLines_${item.displayName}"), color = addedColor, softWrap = false, maxLines = 1, style = lineCountStyle)
        }
      }
      // The gap is added only when both columns are present, so a lone column sits flush at the
      // row's end.
      if (hasAddedContent && hasDeletedContent) {
        Spacer(Modifier.width(4.dp))
      }
      if (hasDeletedContent) {
        Box(modifier = if (deletedColumnWidth > 0.dp) Modifier.width(deletedColumnWidth) else Modifier, contentAlignment = Alignment.CenterStart) {
          if (hasDeleted) Text(text = "-${item.deletedLines}", modifier = Modifier.testTag("ItemDeletedLines_${item.displayName}"), color = deletedColor, softWrap = false, maxLines = 1, style = lineCountStyle)
        }
      }
    }
  }
}

private val BASE_HORIZONTAL_PADDING = 0.dp
private val BASE_INDENT = 0.dp

// Navigation layout constants
private val ICON_SIZE = 0.dp
private val ICON_SPACING = 0.dp
private val VERTICAL_ROW_PADDING = 0.dp

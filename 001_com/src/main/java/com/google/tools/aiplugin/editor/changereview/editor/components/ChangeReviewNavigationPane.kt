/*
 * Renders the left navigation pane of a change review: an overview row, collapsible groups of code
 * entries with +N/-N line counts, and a progress row while themes are generated. NavigationPane
 * collects state flows from the view model's navigationController and measures the widest added
 * and deleted count labels. It passes those widths down through NavigationGroup to every
 * NavigationCodeEntry so the count columns line up across files. Clicks go back through
 * selectOverview, selectNavigationEntry and setGroupExpanded, and the selection state collected
 * again drives row highlighting and bringIntoViewOnSelection scrolling. PaneDivider only reports
 * horizontal drag deltas and leaves resizing to its caller.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.intellij.openapi.fileTypes.FileTypeManager

import kotlinx.coroutines.CompletableDeferred

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.NavigationPaneModel
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.isThemeGenerationPhase
import com.intellij.openapi.vcs.FileStatus
import java.awt.Cursor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.groupHeaderStyle

/**
 * Shared row metrics. Each row applies BASE_HORIZONTAL_PADDING twice, once outside its clipped
 * background and once inside it. The highlight therefore sits inset from the pane edge, and the
 * row content sits inset from the highlight.
 */
private val BASE_INDENT = 16.dp
private val BASE_HORIZONTAL_PADDING = 8.dp
private val ICON_SIZE = 16.dp
private val ICON_SPACING = 4.dp
private val VERTICAL_ROW_PADDING = 4.dp
private val CORNER_RADIUS = 6.dp

/**
 * NavigationPane uses this style to measure count widths and NavigationCodeEntry uses it to draw
 * the counts. Both must use the same style, or the measured column widths would not match the
 * drawn text.
 */
@Composable
private fun lineCountTextStyle() = JewelTheme.Companion.typography.regular.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

/**
 * Resolves the icon only once per distinct fileName because of remember. It always takes ICON_SIZE
 * of space: when no icon resolves, an empty Spacer of the same size keeps the following columns
 * aligned.
 */
@Composable
fun FileIcon(fileName: String, modifier: Modifier = Modifier) {
  val icon = remember(fileName) {
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
    // Prefer the icon resolved from the file name, fall back to the file type's icon
    resolveFileIconByName(fileName)?.toKeyedIconOrNull(fileType.javaClass) ?: fileType.icon?.toKeyedIconOrNull(fileType.javaClass)
  }

  icon?.KnownIcon(modifier = modifier.size(ICON_SIZE)) ?: Spacer(modifier.size(ICON_SIZE))
}

/**
 * Modifier that brings the node into view on selection. This will make sure that the selected node
 * is visible for the user.
 *
 * The node is placed on composition and then scrolled into view if selected.
 */
@Composable
private fun Modifier.bringIntoViewOnSelection(isSelected: Boolean): Modifier {
  val bringIntoViewRequester = remember { BringIntoViewRequester() }

  // The onPlaced event signifies when the node was laid out, after which the
  // BringIntoViewRequester can be called to make sure that the selected node is visible.
  val placedDeferred = remember { CompletableDeferred<Unit>() }
  // The effect restarts whenever isSelected changes, and a pending await is cancelled when
  // selection turns false. placedDeferred is remembered and completed on the first placement, so
  // later selections skip the wait and scroll at once.
  LaunchedEffect(isSelected) {
    if (isSelected) {
      // Suspend until the node is placed in composition
      placedDeferred.await()
      bringIntoViewRequester.bringIntoView()
    }
  }

  // The requester has to be attached to this node so bringIntoView knows which bounds to reveal.
  // Calling complete on an already completed deferred has no effect, so repeated placements are
  // harmless.
  return this
    .bringIntoViewRequester(bringIntoViewRequester)
    .onPlaced { placedDeferred.complete(Unit) }
}

/** A hoverable, clickable row with the overview title and a weighted spacer. */
@Composable
private fun OverviewNavigationItemRow(
  isSelected: Boolean,
  onClick: () -> Unit
) {
  // One interaction source is shared by hoverable and clickable, so the hover highlight and the
  // click handling refer to the same element.
  val interactionSource = remember { MutableInteractionSource() }
  val isHoveredState = interactionSource.collectIsHoveredAsState()

  val baseModifier = Modifier
    .fillMaxWidth()
    .padding(horizontal = BASE_HORIZONTAL_PADDING)
    .clip(RoundedCornerShape(CORNER_RADIUS))
    .itemRowBackground(
      isSelected = isSelected,
      isHovered = isHoveredState.value
    )
    .then(Modifier.hoverable(interactionSource).pointerHoverIcon(PointerIcon.Hand))

  // indication is null because itemRowBackground supplies the hover and selection feedback instead
  // of a ripple. The clickable sits inside the clip, so the clickable area matches the rounded
  // highlight, including its inner padding.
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

// A draggable vertical divider that shows a grip when hovered.
@Composable
fun PaneDivider(onDragAmount: (Float) -> Unit) {
  val dividerInteractionSource = remember { MutableInteractionSource() }
  val isDividerHovered by dividerInteractionSource.collectIsHoveredAsState()

  // A 10 dp hit area around the thin divider line makes the drag target easier to grab.
  // pointerInput is keyed on Unit, so the gesture detector is not restarted when the divider
  // recomposes.
  Box(
      modifier =
          Modifier.fillMaxHeight()
              .width(10.dp)
              .testTag("PaneDivider")
              .pointerHoverIcon(PointerIcon(Cursor(Cursor.W_RESIZE_CURSOR)))
              .pointerInput(Unit) {
                // dragAmount is the horizontal change in pixels for each drag event, positive when
                // moving right. The callback receives each delta separately rather than a running
                // total.
                detectHorizontalDragGestures { _, dragAmount -> onDragAmount(dragAmount) }
              }
              .hoverable(interactionSource = dividerInteractionSource),
      contentAlignment = Alignment.Center,
  ) {
    Divider(orientation = Orientation.Vertical, modifier = Modifier.fillMaxHeight())
    // The grip is drawn only while hovered. It is a 4 by 40 dp pill holding three 2 dp dots, each
    // followed by a 2 dp spacer, centred on the divider line.
    if (isDividerHovered) {
      Column(
          modifier =
              Modifier.width(4.dp)
                  .height(40.dp)
                  .background(
                      color = JewelTheme.globalColors.text.info.copy(alpha = 0.8f),
                      shape = RoundedCornerShape(2.dp),
                  ),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        repeat(3) {
          Box(
              modifier =
                  Modifier.width(2.dp)
                      .height(2.dp)
                      .background(
                          color = JewelTheme.globalColors.panelBackground,
                          shape = CircleShape,
                      )
          )
          Spacer(modifier = Modifier.height(2.dp))
        }
      }
    }
  }
}

private const val CHEVRON_SIZE = 16

private const val BADGE_SPACING = 6
private const val HEADER_SPACING = 4
private const val GROUP_ICON_SPACING = 8

@Composable
fun NavigationGroup(
  group: NavigationPaneModel.GroupEntry,
  viewModel: ChangeReviewViewModel,
  addedColumnWidth: Dp,
  deletedColumnWidth: Dp
) {
  // Any group whose id is absent from the collapsed set renders expanded, so expansion state lives
  // in the controller and not in this composable.
  val collapsedGroupIds by viewModel.navigationController.collapsedNavigationGroupIds.collectAsState()
  val isExpanded = !collapsedGroupIds.contains(group.id)

  val selectedGroupId by viewModel.navigationController.selectedNavigationGroupId.collectAsState()
  val selectedItemId by viewModel.navigationController.selectedNavigationItemId.collectAsState()
  // The header counts as selected only when no item inside the group is selected
  val isSelected = selectedGroupId == group.id && selectedItemId == null

  // This source is shared by the header's hoverable and clickable. The chevron gets its own
  // source, so hovering the chevron still counts as hovering the header.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  Column {
    // Group Header
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = BASE_HORIZONTAL_PADDING)
        .clip(RoundedCornerShape(6.dp))
        .itemRowBackground(isSelected, isHovered, JewelTheme.globalColors.panelBackground.copy(alpha = 0.5f))
        .hoverable(interactionSource)
        .pointerHoverIcon(PointerIcon.Hand)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = { viewModel.navigationController.selectNavigationEntry(group.id, null) }
        )
        .padding(horizontal = BASE_HORIZONTAL_PADDING, vertical = VERTICAL_ROW_PADDING)
        .testTag("GroupHeaderRow_${group.title}"),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The inner row holds the chevron, title, importance badge and spinner. The divider after it
      // takes whatever width is left in the header.
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Chevron with its own clickable that toggles expansion
        val chevronInteractionSource = remember { MutableInteractionSource() }

        // The description names the action a click would perform, so it flips with the current
        // state.
        val chevronDescription = if (isExpanded) {
          ChangeReviewBundle.message("change.review.group.collapse.named", group.title)
        } else {
          ChangeReviewBundle.message("change.review.group.expand.named", group.title)
        }

        val icon = if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight

        // The icon's own contentDescription is null because the semantics modifier supplies the
        // action text. The chevron's clickable consumes its click, so toggling expansion does not
        // also select the group through the header's clickable.
        Icon(
          icon,
          contentDescription = null,
          modifier = Modifier
            .size(CHEVRON_SIZE.dp)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
              interactionSource = chevronInteractionSource,
              indication = null,
              role = Role.Button,
              onClick = { viewModel.navigationController.setGroupExpanded(group.id, !isExpanded) }
            )
            // Semantics for UI testing and accessibility
            .semantics { contentDescription = chevronDescription }
            .testTag("GroupHeaderIcon_${group.title}"),
          tint = JewelTheme.globalColors.text.info,
        )
        Spacer(modifier = Modifier.width(HEADER_SPACING.dp))
        // weight with fill = false lets a long title shrink and leave room for the badge and
        // spinner without stretching a short title.
        Tooltip(
          tooltip = { Text(text = group.title) },
          modifier = Modifier.weight(1f, fill = false)
        ) {
          Text(text = group.title)
        }
        // Spacing between text and descriptor
        Spacer(modifier = Modifier.width(BADGE_SPACING.dp))
        ImportanceBadge(group.importance)

        // Progress indicator for this group - only shown when this specific group is being generated
        val generationProgress by viewModel.generationProgress.collectAsState()
        val stillGeneratingGroupIds by viewModel.navigationController.stillGeneratingGroupIds.collectAsState()
        // The spinner appears only while progress is in a theme-generation phase and this group's
        // id is still in the generating set. If either condition is false, the spinner is hidden.
        if (generationProgress.isThemeGenerationPhase() && stillGeneratingGroupIds.contains(group.id)) {
          Spacer(modifier = Modifier.width(GROUP_ICON_SPACING.dp))
          CircularProgressIndicator(modifier = Modifier.size(CHEVRON_SIZE.dp).testTag("GroupProgressRow_${group.title}"))
        }
      }
      // Weighted divider stretches from the header content to the row's end, following the
      // platform group header style.
      Spacer(modifier = Modifier.width(GROUP_ICON_SPACING.dp))
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.weight(1f),
        color = JewelTheme.groupHeaderStyle.colors.divider,
        thickness = JewelTheme.groupHeaderStyle.metrics.dividerThickness
      )
    }

    // Code items - only shown when expanded
    if (isExpanded) {
      Column(
        modifier = Modifier.testTag("GroupItems_${group.title}")
      ) {
        // Each entry receives group.id, so a click selects both the group and the item.
        group.codeItems.forEach { codeItem ->
          NavigationCodeEntry(codeItem, group.id, viewModel, addedColumnWidth, deletedColumnWidth)
        }
      }
    }
  }
}

// Draws a file status badge as a small rounded chip with an optional tooltip.
@OptIn(org.jetbrains.jewel.foundation.ExperimentalJewelApi::class)
@Composable
fun FileStatusBadge(
        letter: String,
        badgeColor: Color,
        modifier: Modifier = Modifier,
        contentDescription: String? = null,
        tooltipText: String? = null,
) {
  // The letter is drawn in the panel background color, so it reads as a cut-out against the badge
  // color.
  val chipShape = RoundedCornerShape(3.dp)
  val textColor = JewelTheme.globalColors.panelBackground
  // The tooltip text, when present, takes precedence for accessibility.
  val effectiveContentDescription = tooltipText ?: contentDescription

  // Wrapping the badge in a lambda lets the same content be shown with or without a Tooltip
  // without repeating it.
  val badgeContent: @Composable () -> Unit = {
    Box(
            modifier = modifier.size(16.dp).clip(chipShape).background(badgeColor).let {
              if (effectiveContentDescription != null) {
                it.semantics { this.contentDescription = effectiveContentDescription!! }
              } else {
                it
              }
            },
            contentAlignment = Alignment.Center
    ) { Text(letter, color = textColor, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
  }

  // A tooltip appears only when tooltipText is given; contentDescription alone never produces one.
  if (tooltipText != null) {
    org.jetbrains.jewel.ui.component.Tooltip(tooltip = { Text(text = tooltipText) }) {
      badgeContent()
    }
  } else {
    badgeContent()
  }
}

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
  // An entry may cover several chunks. It counts as selected when the selected item id is any of
  // its chunk ids, so selecting any chunk highlights the entry.
  val isSelected = selectedItemId != null && item.chunkIds.contains(selectedItemId)

  // Text and diff colors
  val infoTextColor = JewelTheme.globalColors.text.info
  val normalTextColor = JewelTheme.globalColors.text.normal
  val defaultAddedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
  val defaultDeletedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus

  // FileStatus colors come from the platform and may be null, in which case the diff defaults are
  // used. The conversion reuses the AWT packed ARGB value, and remember recomputes only when the
  // default color changes.
  val addedColor = remember(defaultAddedColor) {
    FileStatus.ADDED.color?.let { Color(it.rgb) } ?: defaultAddedColor
  }
  val deletedColor = remember(defaultDeletedColor) {
    FileStatus.MERGED_WITH_CONFLICTS.color?.let { Color(it.rgb) } ?: defaultDeletedColor
  }
  val lineCountStyle = lineCountTextStyle()

  // bringIntoViewOnSelection comes before the outer padding, so the whole row, including its
  // margins, is scrolled into view.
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

    // The weighted inner row takes all width not used by the status badge and count columns on the
    // right, which keeps those columns at the row's end.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The indent is one icon width plus spacing, so entries sit under the group title rather
      // than under the chevron.
      Spacer(Modifier.width(BASE_INDENT))

      // Checkmark for reviewed status
      Box(
        modifier = Modifier.size(ICON_SIZE).testTag("NavigationItemCheckmarkBox_${item.id}"),
        contentAlignment = Alignment.Center
      ) {
        // An entry is reviewed only when every one of its chunks is reviewed. all on an empty
        // chunkIds list returns true, so an entry with no chunks shows the checkmark.
        val isReviewed = item.chunkIds.all { it in reviewedItemIds }
        if (isReviewed) {
          val tooltipText = ChangeReviewBundle.message("change.review.item.reviewed.tooltip")
          Tooltip(tooltip = { reviewedTooltipText(tooltipText) }, content = { reviewedTooltipContent(tooltipText, item) })
        }
      }
      Spacer(Modifier.width(ICON_SPACING))

      // A repeated file dims its icon to 38 percent opacity, so consecutive chunks of one file
      // read as a run.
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
      
      // Every input of the string is a remember key, so the annotated string is rebuilt only when
      // one of them changes.
      val fileNameAnnotatedString = remember(displayName, startLine, isNewFile, isDeletion, isSameFileAsPrevious, addedColor, deletedColor, normalTextColor, infoTextColor) {
        buildAnnotatedString {
          // The branch order matters: isSameFileAsPrevious wins over new or deleted, so a repeated
          // entry uses info color with a line suffix even for an added file. For example, "Foo.kt"
          // with startLine 42 gives "Foo.kt:42", while startLine null or 0 gives just "Foo.kt".
          when {
            isSameFileAsPrevious -> {
              withStyle(SpanStyle(color = infoTextColor)) { append(displayName) }
              if ((startLine ?: 0) > 0) withStyle(SpanStyle(color = infoTextColor)) { append(":$startLine") }
            }
            // New and deleted files show no line suffix. Deletions are also struck through in the
            // deleted color.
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

      // The tooltip reuses the same annotated string, so a name cut off in the row can be read in
      // full on hover.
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
        // The gap is added only when this row has a count to show after the badge.
        if (item.addedLines > 0 || item.deletedLines > 0) Spacer(Modifier.width(6.dp))
      }

      val hasAdded = item.addedLines > 0
      val hasDeleted = item.deletedLines > 0
      // A column is laid out when the pane-wide width is positive or this row has a count. With a
      // positive width, rows without a count still reserve an empty box. For example, with widths
      // of 24 dp and 0 dp, a row with 0 added and 3 deleted lines gets an empty 24 dp box, a 4 dp
      // gap, then "-3" at its natural width.
      val hasAddedContent = addedColumnWidth > 0.dp || hasAdded
      val hasDeletedContent = deletedColumnWidth > 0.dp || hasDeleted
      if (hasAddedContent) {
        // Added counts are aligned to the end and deleted counts to the start, so both sit against
        // the 4 dp gap between the columns.
        Box(modifier = if (addedColumnWidth > 0.dp) Modifier.width(addedColumnWidth) else Modifier, contentAlignment = Alignment.CenterEnd) {
          if (hasAdded) Text(text = "+${item.addedLines}", modifier = Modifier.testTag("ItemAddedLines_${item.displayName}"), color = addedColor, softWrap = false, maxLines = 1, style = lineCountStyle)
        }
      }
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
      // Selecting the overview scrolls the pane back to the top, where the overview row always
      // sits.
      LaunchedEffect(isOverviewSelected) {
        if (isOverviewSelected) {
          leftScrollState.animateScrollTo(0)
        }
      }
      // The method reference passes selectOverview itself as the click handler.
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
        // Only visible groups are flattened, so hidden groups never widen the columns.
        val codeItems = visibleNavigationGroups.flatMap { group -> group.codeItems }
        // Zero counts are dropped and duplicates measured once. For example, counts 5, 120 and 5
        // measure "+5" and "+120", and the wider one wins. With no positive count the width is
        // 0.dp, which lets rows skip that column.
        val maximumAddedCountWidth =
          codeItems
            .asSequence()
            .map { codeItem -> codeItem.addedCount }
            .filter { addedCount -> addedCount > 0 }
            .distinct()
            .maxOfOrNull { addedCount ->
              with(density) {
                // The measured width is in pixels and is converted with the current density so it
                // can be compared with the dp widths rows use.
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
      // Every group gets the same pair of widths, which is what aligns counts across groups.
      for (group in visibleNavigationGroups) {
        NavigationGroup(
          group = group,
          viewModel = viewModel,
          addedColumnWidth = maximumAddedCountWidth,
          deletedColumnWidth = maximumDeletedCountWidth
        )
      }
      val progressStatus by viewModel.generationProgress.collectAsState()
      // The pane-level row appears only for the GENERATING_THEMES progress state, below all groups
      // that exist so far.
      if (progressStatus is ReviewGenerationProgress.GENERATING_THEMES) {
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

/**
 * Sets the chevron's announced text on the node this modifier is applied to.
 */
private fun Modifier.navigationGroupChevronSemantics(chevronDescription: String): Modifier =
  semantics { contentDescription = chevronDescription }

@Composable
private fun NavigationGroupTitleText(group: NavigationPaneModel.GroupEntry) {
  Text(text = group.title)
}

/**
 * The header text stays on one bold line and ends with an ellipsis when it does not fit.
 */
@Composable
private fun NavigationGroupHeaderText(group: NavigationPaneModel.GroupEntry) {
  Text(
    modifier = Modifier.testTag("GroupHeaderText_${group.title}"),
    text = group.title,
    color = JewelTheme.globalColors.text.normal,
    fontWeight = FontWeight.Bold,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    style = JewelTheme.typography.regular,
  )
}

/**
 * Unlike FileStatusBadge's fixed 16 dp chip, this chip takes its size from the letter plus 2 dp by
 * 1 dp padding. The background is drawn with the shape instead of a clip.
 */
@Composable
private fun FileStatusBadgeContent(
  modifier: Modifier,
  effectiveContentDescription: String?,
  badgeColor: Color,
  letter: String,
  textColor: Color,
  chipShape: RoundedCornerShape,
) {
  Box(
    modifier =
      modifier
        .background(color = badgeColor, shape = chipShape)
        .padding(horizontal = 2.dp, vertical = 1.dp)
        .then(
          // With a description, the badge is announced as a single node instead of its letter.
          if (effectiveContentDescription != null) {
            // clearAndSetSemantics replaces the letter's semantics with the description. remember
            // keyed on the description keeps the same lambda across recompositions, so the
            // modifier compares equal.
            Modifier.clearAndSetSemantics(
              remember<SemanticsPropertyReceiver.() -> Unit>(effectiveContentDescription) {
                { contentDescription = effectiveContentDescription }
              }
            )
          } else {
            Modifier
          }
        ),
    contentAlignment = Alignment.Center,
  ) {
    // A 10 sp line height on 9 sp text keeps the chip close to the letter's height.
    Text(
      text = letter,
      modifier = Modifier.testTag("FileStatusBadgeLetter_${letter}"),
      color = textColor,
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold,
      lineHeight = 10.sp,
    )
  }
}

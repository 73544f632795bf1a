/*
 * Renders one user query in the chat timeline as a right-aligned bubble with copy and edit buttons
 * that appear on hover, an inline editor, collapse and expand for tall text, reference chips,
 * comment threads and image thumbnails. UserQueryRenderer holds the local UI state (expanded,
 * overflowing, editing, hovered). It gets chip-transformed text from rememberTransformedReferences
 * and hands it to ReferenceContent inside a CollapsingHeightColumn. ReferenceContent draws
 * markdown, or plain text with a chip overlay placed using that text's own layout result. Comments
 * and image attachments are drawn below the bubble, and actions leave through the onEdit, onEvent,
 * onImageClick and onReferenceClick callbacks.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.components.CollapsingHeightColumn
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.ReferenceChipsOverlay
import com.google.studiobot.ui.components.RightAlignedMaxWidth
import com.google.studiobot.ui.components.chipAwareTextStyle
import com.google.studiobot.ui.components.getDefaultInlineChipParameters
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import com.google.studiobot.ui.components.transformTextForChip
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryReference
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.ToggleableIconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Height limit passed to CollapsingHeightColumn for the collapsed bubble; the expanded limit below
 * is also used as the max height of the scroll container that wraps expanded content.
 */
val MaxCollapsedHeight = 200.dp
val MaxExpandedHeight = 1000.dp

/**
 * Lays out a column aligned to the end: an optional text bubble with its action buttons, then one
 * Comments block per entry in item.comments, then image thumbnails. Editing is kept local until
 * save, when the new text goes to onEdit.
 */
@Composable
fun UserQueryRenderer(
  item: TimelineItemUiState.UserQuery,
  modifier: Modifier = Modifier,
  onImageClick: (Blob) -> Unit = {},
  onEdit: (String) -> Unit = {},
  onReferenceClick: (QueryReference) -> Unit = {},
  onEvent: (TrajectoryEvent) -> Unit = {},
) {
  // Only isExpanded uses rememberSaveable, so it survives saved-state restoration; overflow,
  // editing and hover state are plain remember and start over in a fresh composition.
  var isExpanded by rememberSaveable { mutableStateOf(false) }
  var isOverflowing by remember { mutableStateOf(false) }
  // While true, the bubble is swapped for EditableUserQuery, and the copy and edit buttons are
  // left out of composition.
  var isEditing by remember { mutableStateOf(false) }
  var isHovered by remember { mutableStateOf(false) }
  // The top-end corner is 4dp against 16dp elsewhere, giving the bubble a small corner on the side
  // where it is aligned.
  val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 4.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
  val baseStyle = JewelTheme.defaultTextStyle
  // Both styles are kept: textStyle lays out the chip-transformed text, and baseStyle goes to the
  // chip overlay and markdown content key.
  val textStyle = chipAwareTextStyle(baseStyle)

  // Recomputed only when the text, references, style, density or chip parameters change, so hover
  // and expand toggles reuse the cached result.
  val (annotatedString, transformedReferences) =
    rememberTransformedReferences(item = item, textStyle = textStyle)

  Column(
    modifier = modifier
      .fillMaxWidth()
      .padding(vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.End
  ) {
    // A query with empty text gets no bubble and no buttons, but its comments and images below
    // still render.
    if (item.text.isNotEmpty()) {
      BoxWithConstraints(
        modifier = Modifier
          .fillMaxWidth()
          .onHover { isHovered = it }
      ) {
        // The bubble is capped at 80% of the available width, e.g. 500dp available gives a 400dp
        // maximum.
        val maxBubbleWidth = maxWidth * 0.8f
        Row(
          modifier = Modifier.align(Alignment.TopEnd).testTag(LayoutTags.Timeline.Content.History.userQuery(item.key)),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start
        ) {
          // The button keeps its slot at alpha 0 instead of leaving composition, so the bubble
          // does not shift sideways when hover starts or ends.
          val copyAlpha by animateFloatAsState(if (isHovered && !isEditing) 1f else 0f, label = "userQueryCopyAlpha")
          val copyLabel = V2Bundle.message("sml.studiobot.v2.trajectory.action.copy")
          if (!isEditing) {
            IconActionButton(
              AllIconsKeys.Actions.Copy,
              copyLabel,
              {
                // The click is ignored unless the fade-in is past halfway; enabled uses the same
                // threshold, so an invisible button cannot be triggered.
                if (copyAlpha > 0.5f) {
                  // Only this query's step id is sent, so only this step is copied.
                  onEvent(TrajectoryEvent.CopySteps(listOf(item.stepId)))
                }
              },
              modifier = Modifier
                .alpha(copyAlpha)
                .testTag("trajectory.timeline.content.history.copyButton"),
              enabled = copyAlpha > 0.5f,
              colorFilter = ColorFilter.tint(JewelTheme.globalColors.text.info),
            ) { Text(copyLabel) }
            Spacer(modifier = Modifier.width(8.dp))
          }
          // Fades like the copy button but also requires isEditable.
          val editAlpha by animateFloatAsState(
            if (isHovered && item.isEditable && !isEditing) 1f else 0f, label = "userQueryEditAlpha"
          )
          // showEdit decides whether the button exists at all, so a non-editable query gets no
          // reserved space for it.
          val showEdit = item.isEditable && !isEditing
          if (showEdit) {
            IconActionButton(
              AllIconsKeys.Actions.Edit,
              V2Bundle.message("sml.studiobot.v2.trajectory.action.edit"),
              { if (editAlpha > 0.5f) isEditing = true },
              modifier = Modifier
                .alpha(editAlpha)
                .testTag("trajectory.timeline.content.history.editButton"),
              enabled = editAlpha > 0.5f,
              colorFilter = ColorFilter.tint(JewelTheme.globalColors.text.info),
            ) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.action.edit")) }
            Spacer(modifier = Modifier.width(8.dp))
          }
          if (isEditing) {
            // The editor box reuses the width cap, test tag, background and shape of the read-only
            // bubble, so switching modes keeps the bubble's look.
            Box(
              modifier = Modifier
                .widthIn(max = maxBubbleWidth)
                .testTag("trajectory.timeline.content.history.userQueryTextBubble")
                .background(StudioBotComposeUi.Timeline.History.Message.UserQuestion.background, shape)
                .clip(shape)
            ) {
              EditableUserQuery(
                item = item,
                modifier = Modifier.padding(16.dp),
                editingState =
                  MessageEditingState(
                    isEditable = true,
                    onSaveEdit = { newQuery ->
                      isEditing = false
                      onEdit(newQuery)
                    },
                    onCancelEdit = { isEditing = false },
                  ),
              )
            }
          } else {
            // Clips the content to MaxCollapsedHeight until expanded, reporting through
            // onExpandableChange whether the content is tall enough to need it.
            CollapsingHeightColumn(
              expanded = isExpanded,
              maxCollapsedHeight = MaxCollapsedHeight,
              maxExpandedHeight = MaxExpandedHeight,
              onExpandableChange = { isOverflowing = it },
              bottomBar = {
                ExpandButton(
                  isExpanded = isExpanded,
                  onToggle = { isExpanded = !isExpanded },
                  modifier = Modifier
                    .align(Alignment.End)
                    .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true)
                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                )
              },
              scrimColor = StudioBotComposeUi.Timeline.History.Message.UserQuestion.background,
              modifier = Modifier
                .widthIn(max = maxBubbleWidth)
                .testTag("trajectory.timeline.content.history.userQueryTextBubble")
                .background(StudioBotComposeUi.Timeline.History.Message.UserQuestion.background, shape)
                .clip(shape),
            ) {
              // The movable content below is not keyed on onReferenceClick, so it reads the latest
              // callback through this state instead of keeping the first one.
              val currentOnReferenceClick by rememberUpdatedState(onReferenceClick)
              // movableContentOf lets the same content move into or out of the scroll container
              // when isExpanded flips, keeping its remembered state such as the text layout result
              // instead of recreating it; it is rebuilt only when one of the listed keys changes.
              val contentBlock =
                remember(item.markdown, annotatedString, textStyle, baseStyle, transformedReferences) {
                  movableContentOf {
                    ReferenceContent(
                      item = item,
                      transformedReferences = transformedReferences,
                      annotatedString = annotatedString,
                      textStyle = textStyle,
                      onReferenceClick = { currentOnReferenceClick(it) },
                      baseStyle = baseStyle,
                    )
                  }
                }

              if (isExpanded) {
                // Expanded content taller than MaxExpandedHeight scrolls inside the bubble rather
                // than growing without bound.
                VerticallyScrollableContainer(
                  modifier = Modifier.heightIn(max = MaxExpandedHeight)
                ) {
                  contentBlock()
                }
              } else {
                contentBlock()
              }
            }
          }
        }
      }
    }
    item.comments.forEach { comments ->
      RightAlignedMaxWidth(maxWidthFactor = 0.8f) {
        Comments(comments, modifier = Modifier.testTag("trajectory.timeline.content.history.userQueryCommentsToggle"))
      }
    }
    // Aligned to the end so thumbnails sit under the bubble; the call renders nothing when blobs
    // is empty.
    UserQueryImageAttachments(
      modifier = Modifier.align(Alignment.End),
      blobs = item.blobs,
      onImageClick = onImageClick,
    )
  }
}

@Composable
private fun ExpandButton(isExpanded: Boolean, onToggle: () -> Unit, modifier: Modifier) {
  ActionButton(
    onClick = onToggle,
    modifier = modifier,
  ) {
    // Keeps the button label out of any surrounding text selection.
    DisableSelection {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        InfoText(
          text =
            if (isExpanded) V2Bundle.message("sml.studiobot.v2.trajectory.action.showLess")
            else V2Bundle.message("sml.studiobot.v2.trajectory.action.showMore")
        )
        // The two spacers together leave a 4dp gap between label and chevron.
        Spacer(modifier = Modifier.width(2.dp))
        Spacer(Modifier.width(2.dp))
        Icon(
          key = if (isExpanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
        )
      }
    }
  }
}

@Composable
private fun ReferenceContent(
  item: TimelineItemUiState.UserQuery,
  transformedReferences: List<QueryBoxState.InlineReference>,
  annotatedString: AnnotatedString,
  textStyle: TextStyle,
  onReferenceClick: (QueryReference) -> Unit,
  baseStyle: TextStyle
) {
  val markdown = item.markdown
  // Markdown is used only when it exists and no inline references survived filtering; any chip
  // forces the plain-text path, because chips are positioned against the annotated string's own
  // layout.
  if (markdown != null && transformedReferences.isEmpty()) {
    StudioBotMarkdown(
      markdownUiState = markdown,
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
    )
  } else {
    // Render raw text with the reference chip overlay
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    Box(
      modifier = Modifier
        .padding(horizontal = 12.dp, vertical = 10.dp)
        .semantics(mergeDescendants = true) {}
    ) {
      Text(text = annotatedString, style = textStyle, onTextLayout = { textLayoutResult.value = it })

      DisableSelection {
        val scrollState = rememberScrollState()
        ReferenceChipsOverlay(
          textLayoutResult = textLayoutResult.value,
          inlineReferences = transformedReferences,
          scrollState = scrollState,
          chipColor = StudioBotComposeUi.Timeline.History.Message.UserQuestion.chipColor,
          onChipClick = { chip -> onReferenceClick(chip.referencedItem) },
          baseStyle = baseStyle
        )
      }
    }
  }
}

@Composable
private fun rememberTransformedReferences(item: TimelineItemUiState.UserQuery, textStyle: TextStyle): Pair<AnnotatedString, List<QueryBoxState.InlineReference>> {
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current
  val chipParams = getDefaultInlineChipParameters()

  return remember(item.text, item.references, textStyle, density, chipParams) {
    val inlineReferences = item.references
      .filter { it.reference.category != QueryReference.Category.COMMANDS }
      .map { ref ->
        val safeRange = if (ref.range.start in 0..ref.range.end && ref.range.end <= item.text.length) {
          ref.range
        } else {
          TextRange(0, 0)
        }
        QueryBoxState.InlineReference(
          range = safeRange,
          displayName = if (safeRange.length > 0) item.text.substring(safeRange.start, safeRange.end) else "",
          referencedItem = ref.reference
        )
      }

    // isChipExists is false because the text is raw query text passed in as it is, together with
    // the validated references.
    transformTextForChip(
      text = item.text,
      existingReferences = inlineReferences,
      textMeasurer = textMeasurer,
      textStyle = textStyle,
      density = density,
      isChipExists = false,
      params = chipParams
    )
  }
}

@Composable
fun UserQueryImageAttachments(
  modifier: Modifier = Modifier,
  blobs: List<Blob>,
  onImageClick: (Blob) -> Unit = {},
) {
  // The same 4dp gap applies between thumbnails in a row and between wrapped rows.
  val thumbnailGap = 4.dp

  if (blobs.isNotEmpty()) {
    FlowRow(
      modifier = modifier.padding(start = 12.dp).testTag("trajectory.timeline.content.history.imageAttachments"),
      horizontalArrangement = Arrangement.spacedBy(thumbnailGap),
      verticalArrangement = Arrangement.spacedBy(thumbnailGap),
    ) {
      blobs.forEach { blob ->
        Thumbnail(blob) { onImageClick(blob) }
      }
    }
  }
}

@Composable
private fun Thumbnail(blob: Blob, onClick: () -> Unit) {
  AsyncImage(
    model = blob.data,
    contentDescription = null,
    modifier =
      Modifier
        .testTag(LayoutTags.Timeline.Content.History.imageAttachment(blob.data.contentHashCode()))
        .size(100.dp)
        .clip(RoundedCornerShape(16.dp))
        .pointerHoverIcon(PointerIcon.Hand)
        .clickable(onClick = onClick),
    contentScale = ContentScale.Crop,
  )
}

@Composable
fun Comments(
  comments: TimelineItemUiState.CommentsUiState,
  modifier: Modifier = Modifier,
  horizontalAlignment: Alignment.Horizontal = Alignment.End,
) {
  // Saveable and collapsed by default, so each comment list starts hidden.
  var collapsed by rememberSaveable { mutableStateOf(true) }
  Column(modifier = Modifier.padding(start = 4.dp), horizontalAlignment = horizontalAlignment,) {
    // The source is shared with the toggle button so its hover and focus state can drive the
    // chevron's visibility.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    ToggleableIconButton(
      checked = !collapsed,
      onCheckedChange = { collapsed = !it },
      modifier = modifier.pointerHoverIcon(PointerIcon.Default),
      interactionSource = interactionSource,
    ) {
      Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        DisableSelection {
          Row(
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(
              key = SmlIconsCompose.comment,
              contentDescription = null,
              modifier = Modifier.size(16.dp).alpha(if (collapsed) 0.7f else 1f),
            )
            Text(
              text = V2Bundle.message("sml.studiobot.v2.trajectory.userQuery.commentCount", comments.texts.size),
              color =
                if (collapsed) JewelTheme.globalColors.text.info
                else JewelTheme.globalColors.text.normal,
              style = JewelTheme.typography.medium,
            )
          }
        }
        Icon(
          key = if (collapsed) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp,
          contentDescription = null,
          modifier = Modifier.alpha(if (isHovered || isFocused || !collapsed) 1f else 0f),
        )
      }
    }
    // The gap above the list animates between 0dp collapsed and 4dp expanded.
    val topPadding by animateDpAsState(if (collapsed) 0.dp else 4.dp)
    CollapsibleContent(
      collapsed = collapsed,
      modifier = Modifier.padding(top = topPadding),
    ) {
      Column(
        modifier = Modifier.padding(start = 24.dp, top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = horizontalAlignment,
      ) {
        // Each comment text is shown in the info color, in list order.
        comments.texts.forEach { comment -> Text(text = comment, color = JewelTheme.globalColors.text.info) }
      }
    }
  }
}

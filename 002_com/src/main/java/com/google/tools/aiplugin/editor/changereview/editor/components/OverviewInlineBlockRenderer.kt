/*
 * Renders the markdown of one change-review overview block and adds "add comment" controls to it.
 * Paragraphs get a small chip in their bottom-right corner. Code blocks get a floating outlined
 * button. Each list item is wrapped in ListItemHoverBox with its own id, and LocalIsInList is set
 * to true around the item's content, so paragraphs inside it comment on an item instead of the
 * whole block. The hover flag, block id and block index are fixed when the renderer is built, so
 * one instance serves a single top-level block. Every click goes through onToggleComment with
 * either a block id or an item id.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * isHoveredOrEditing controls the comment buttons on code blocks and on paragraphs outside lists.
 * currentBlockIndex is used only to build test tags. currentBlockId is both the comment target and
 * the prefix for list item ids.
 */
internal class OverviewInlineBlockRenderer(
  styling: MarkdownStyling,
  private val isHoveredOrEditing: Boolean,
  private val onToggleComment: (String) -> Unit,
  private val currentBlockId: String,
  private val currentBlockIndex: Int
) : ChangeReviewMarkdownBlockRenderer(styling) {

  @Composable
  override fun RenderParagraph(
    block: MarkdownBlock.Paragraph,
    styling: MarkdownStyling.Paragraph,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextLayout: (TextLayoutResult) -> Unit,
    modifier: Modifier,
    overflow: TextOverflow,
    softWrap: Boolean,
    maxLines: Int,
  ) {
    // Both locals come from the surrounding composition. Inside a list, LocalIsInList is true
    // because RenderUnorderedList and RenderOrderedList provide it.
    val isInList = LocalIsInList.current
    val currentHoveredItemId = LocalCurrentHoveredItemId.current
    // Comments target the hovered list item if there is one, otherwise the whole block. For
    // example, with block "b1" and hovered item "b1_item_2", a click passes "b1_item_2".
    val targetIdToUse = currentHoveredItemId ?: currentBlockId
    // Inside a list, the chip appears only while some item id is set, and isHoveredOrEditing is
    // ignored. Outside a list, the block-level hover or editing flag alone decides.
    val shouldShowChip = if (isInList) {
      currentHoveredItemId != null
    } else {
      isHoveredOrEditing
    }

    // The annotated string is rebuilt only when the block, the inline styling, enabled or
    // onUrlClick changes. A change in hover state does not rebuild it.
    val annotatedString = remember(block, styling.inlinesStyling, enabled, onUrlClick) {
      inlineRenderer.renderAsAnnotatedString(
        block.inlineContent,
        styling.inlinesStyling,
        enabled,
        onUrlClick,
      )
    }

    // The Box fills the full width, so BottomEnd places the chip at the right edge of the
    // paragraph area, drawn over the text rather than beside it.
    Box(modifier = Modifier.fillMaxWidth()) {
      Text(
        text = annotatedString,
        modifier = modifier,
        textAlign = TextAlign.Start,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
        style = styling.inlinesStyling.textStyle,
      )

      if (shouldShowChip) {
        val label = ChangeReviewBundle.message("change.review.comments.add.button")
        val shape = RoundedCornerShape(JewelTheme.outlinedButtonStyle.metrics.cornerSize)
        // Keeps the chip label out of any text selection made across the rendered markdown.
        DisableSelection {
          // The lambda is recreated when the renderer instance or the target id changes. Without
          // targetIdToUse as a key, the chip would keep toggling the previously hovered item.
          val onClick = remember(this@OverviewInlineBlockRenderer, targetIdToUse) {
            { onToggleComment(targetIdToUse) }
          }
          Box(
            modifier = Modifier
              .align(Alignment.BottomEnd)
              .pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true)
              .testTag("AddBlockCommentButton_$currentBlockIndex")
              .background(JewelTheme.globalColors.panelBackground, shape = shape)
              .border(1.dp, JewelTheme.globalColors.borders.normal, shape = shape)
              .clickable(onClick = onClick)
              .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = label,
              color = JewelTheme.globalColors.text.normal,
              fontSize = 9.sp,
              fontWeight = FontWeight.Medium,
              softWrap = false,
              maxLines = 1,
            )
          }
        }
      }
    }
  }

  @Composable
  override fun RenderUnorderedList(
    block: MarkdownBlock.ListBlock.UnorderedList,
    styling: MarkdownStyling.List.Unordered,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) {
    // Tight lists use the tight vertical spacing between items, and loose lists use the regular
    // spacing.
    val itemSpacing = if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing
    Column(
      modifier = modifier.padding(styling.padding),
      verticalArrangement = Arrangement.spacedBy(itemSpacing),
    ) {
      block.children.forEachIndexed { itemIdx, item ->
        val itemId = "${currentBlockId}_item_$itemIdx"
        ListItemHoverBox(itemId) {
          Row(verticalAlignment = Alignment.Top) {
            // The bullet cannot take focus and keeps the default pointer over itself and its
            // children.
            Text(
              modifier = Modifier
                .focusProperties { canFocus = false }
                .widthIn(min = styling.markerMinWidth)
                .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
              text = styling.bullet.toString(),
              style = styling.bulletStyle,
              color = styling.bulletStyle.color.takeOrElse { LocalContentColor.current },
              textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.width(styling.bulletContentGap))
            // Marks everything rendered inside the item as list content, which switches
            // RenderParagraph into item-targeting mode.
            CompositionLocalProvider(LocalIsInList provides true) {
              RenderBlock(block = item, enabled = enabled, onUrlClick = onUrlClick, modifier = Modifier)
            }
          }
        }
      }
    }
  }

  @Composable
  override fun RenderOrderedList(
    block: MarkdownBlock.ListBlock.OrderedList,
    styling: MarkdownStyling.List.Ordered,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) {
    val itemSpacing = if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing
    Column(
      modifier = modifier.padding(styling.padding),
      verticalArrangement = Arrangement.spacedBy(itemSpacing),
    ) {
      block.children.forEachIndexed { itemIdx, item ->
        val itemId = "${currentBlockId}_item_$itemIdx"
        // Numbering starts from the list's own start value. For example, startFrom 3 with
        // delimiter "." gives "3.", "4.", "5.".
        val number = block.startFrom + itemIdx
        val prefix = "$number${block.delimiter}"

        ListItemHoverBox(itemId) {
          Row(verticalAlignment = Alignment.Top) {
            // The number is end-aligned inside a minimum width, so numbers of different digit
            // counts end in the same column.
            Text(
              modifier = Modifier
                .focusProperties { canFocus = false }
                .widthIn(min = styling.numberMinWidth)
                .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
              text = prefix,
              style = styling.numberStyle,
              color = styling.numberStyle.color.takeOrElse { LocalContentColor.current },
              textAlign = TextAlign.End,
            )
            Spacer(modifier = Modifier.width(styling.numberContentGap))
            CompositionLocalProvider(LocalIsInList provides true) {
              RenderBlock(block = item, enabled = enabled, onUrlClick = onUrlClick, modifier = Modifier)
            }
          }
        }
      }
    }
  }

  /**
   * Always toggles currentBlockId, even when the code block sits inside a list item. It is
   * remembered per renderer instance only, because its target never changes.
   */
  @Composable
  private fun BoxScope.FloatingCodeBlockCommentButton(testTag: String) {
    val shape = RoundedCornerShape(JewelTheme.outlinedButtonStyle.metrics.cornerSize)
    DisableSelection {
      val onClick = remember(this@OverviewInlineBlockRenderer) {
        { onToggleComment(currentBlockId) }
      }
      // A 22dp-high outlined button, inset 6dp from the bottom-right corner of the enclosing Box
      // and painted with the panel background so code underneath does not show through.
      OutlinedButton(
        onClick = onClick,
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(6.dp)
          .height(22.dp)
          .background(JewelTheme.globalColors.panelBackground, shape = shape)
          .testTag(testTag),
      ) {
        Box { AddCommentIconContent(ChangeReviewBundle.message("change.review.comments.add.button")) }
      }
    }
  }

  @Composable
  override fun RenderCodeBlock(
    block: MarkdownBlock.CodeBlock,
    styling: MarkdownStyling.Code,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    // The caller's modifier goes on the wrapping Box, and super receives a plain Modifier so that
    // modifier is applied only once. The button depends only on isHoveredOrEditing and ignores
    // LocalIsInList.
    Box(modifier = modifier.fillMaxWidth()) {
      super.RenderCodeBlock(block, styling, enabled, Modifier)
      if (isHoveredOrEditing) {
        FloatingCodeBlockCommentButton(testTag = "AddCodeBlockCommentButton_$currentBlockIndex")
      }
    }
  }

  @Composable
  override fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    // Same wrapping as RenderCodeBlock, with a separate test tag for fenced blocks.
    Box(modifier = modifier.fillMaxWidth()) {
      super.RenderFencedCodeBlock(block, styling, enabled, Modifier)
      if (isHoveredOrEditing) {
        FloatingCodeBlockCommentButton(testTag = "AddFencedCodeBlockCommentButton_$currentBlockIndex")
      }
    }
  }

  @Composable
  override fun RenderIndentedCodeBlock(
    block: MarkdownBlock.CodeBlock.IndentedCodeBlock,
    styling: MarkdownStyling.Code.Indented,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    // Same wrapping as RenderCodeBlock, with a separate test tag for indented blocks.
    Box(modifier = modifier.fillMaxWidth()) {
      super.RenderIndentedCodeBlock(block, styling, enabled, Modifier)
      if (isHoveredOrEditing) {
        FloatingCodeBlockCommentButton(testTag = "AddIndentedCodeBlockCommentButton_$currentBlockIndex")
      }
    }
  }
}

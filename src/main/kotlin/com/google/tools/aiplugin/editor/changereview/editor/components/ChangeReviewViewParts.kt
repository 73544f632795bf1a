/*
 * Shared pieces of the review views: composition locals for list and hover context, linking of
 * backticked file paths, row and card styling, tooltip and badge helpers, and a markdown block
 * that takes comments. Hover state flows down through LocalCurrentHoveredItemId, with the
 * innermost hovered list item winning. A commentable block decides which threads and which open
 * editor belong to it by comparing target ids, creates threads through the view model's comment
 * controller, and reports editor open and close through its caller's toggle callback.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.NavigationPaneModel
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.openapi.project.Project
import java.io.File
import kotlin.io.path.invariantSeparatorsPathString
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultInlineMarkdownRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Whether a paragraph is drawn inside a list item. */
val LocalIsInList = compositionLocalOf { false }

/** The id of the list item under the pointer, if any. */
val LocalCurrentHoveredItemId = compositionLocalOf<String?> { null }

/** The inline markdown renderer of the review's texts. */
class ChangeReviewInlineMarkdownRenderer : DefaultInlineMarkdownRenderer()

/** Whether a fenced block of [language] holds a diff. */
fun isDiffBlock(language: String?): Boolean = language.equals("diff", ignoreCase = true) || language.equals("patch", ignoreCase = true)

/**
 * Matches one backticked span on a single line; the span cannot contain a backtick or a line
 * break.
 */
private val BACKTICK_PATH = Regex("""`([^`\n]+)`""")

/** [markdown] with each backticked path of a changed file, or of a file of [project], made a link to it. */
fun linkifyText(project: Project, fileChanges: List<FileChange>, markdown: String): String =
  BACKTICK_PATH.replace(markdown) { match ->
    val text = match.groupValues[1]
    /**
     * A changed file wins over a project file. `Foo.kt` matches a changed src/a/Foo.kt by file
     * name and `a/Foo.kt` matches it by suffix; with two matching changes the first in the list is
     * used. Otherwise the text is tried as a path under the project base and kept only if such a
     * file exists.
     */
    val path =
      fileChanges.firstOrNull { it.path.invariantSeparatorsPathString.endsWith("/$text") || it.path.fileName.toString() == text }?.path?.invariantSeparatorsPathString
        ?: project.basePath?.let { File(it, text) }?.takeIf { it.isFile }?.invariantSeparatorsPath
    /**
     * Unmatched spans stay as they were; matched ones keep their backticks as link text and point
     * to a file URL with forward slashes.
     */
    if (path == null) match.value else "[${match.value}](file://$path)"
  }

/** The background of a navigation row: selected (dimmer while the selection is inactive), hovered, or [defaultColor]. */
@Composable
fun Modifier.itemRowBackground(isSelected: Boolean, isHovered: Boolean, defaultColor: Color = Color.Transparent, isNavigationInactive: Boolean = false): Modifier {
  val colors = JewelTheme.globalColors
  val color =
    when {
      isSelected && !isNavigationInactive -> colors.outlines.focused.copy(alpha = 0.3f)
      isSelected -> colors.borders.normal.copy(alpha = 0.5f)
      isHovered -> colors.borders.normal.copy(alpha = 0.25f)
      else -> defaultColor
    }
  return background(color)
}

/** The outline of a suggestion card. */
@Composable
fun Modifier.suggestionCardStyle(): Modifier {
  val shape = RoundedCornerShape(8.dp)
  // Border and background use the same rounded shape so the fill stays within the outline.
  return border(1.dp, JewelTheme.globalColors.borders.normal, shape).background(JewelTheme.globalColors.panelBackground, shape)
}

@Composable
fun reviewedTooltipText(text: String) = Text(text)

@Composable
fun reviewedTooltipContent(text: String, item: NavigationPaneModel.CodeEntry) =
  Icon(AllIconsKeys.Actions.Checked, contentDescription = text, modifier = Modifier.testTag("NavigationItemCheckmark_${item.id}"))

@Composable
fun fileNameTooltip(text: AnnotatedString) = Text(text)

@Composable
fun fileNameContent(item: NavigationPaneModel.CodeEntry, text: AnnotatedString) =
  Text(text, modifier = Modifier.testTag("NavigationItemFileName_${item.id}"), maxLines = 1, overflow = TextOverflow.Ellipsis)

/** A chip naming [importance]: red for major, amber for moderate. */
@Composable
fun ImportanceBadge(importance: Importance) {
  // MAJOR gets the first color and every other importance the second.
  val color = if (importance == Importance.MAJOR) Color(0xFFC94F4F) else Color(0xFFD9A343)
  Box(Modifier.padding(end = 6.dp).background(color, RoundedCornerShape(3.dp)).padding(horizontal = 4.dp, vertical = 1.dp).testTag("ImportanceBadge")) {
    Text(importance.name, color = Color.White, fontSize = 10.sp)
  }
}

/** A list item that marks itself as hovered in [LocalCurrentHoveredItemId] while the pointer is over it. */
@Composable
fun ListItemHoverBox(itemId: String, content: @Composable () -> Unit) {
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  Box(Modifier.fillMaxWidth().hoverable(interactionSource)) {
    // When not hovered it passes on the outer value, so a hovered outer item still shows inside a
    // non-hovered nested box, and a hovered inner item overrides it.
    CompositionLocalProvider(LocalCurrentHoveredItemId provides (if (isHovered) itemId else LocalCurrentHoveredItemId.current)) { content() }
  }
}

/**
 * One markdown [block] of a review text that takes comments: its "add comment" chip opens an editor
 * for a thread on [commentTargetId] (or on the list item hovered), and the threads on it follow.
 */
@Composable
fun CommentableMarkdownBlockView(
  commentTargetId: String,
  index: Int,
  block: MarkdownBlock,
  linkified: String,
  myStyling: MarkdownStyling,
  allCommentThreads: List<CommentThread>,
  activeEditingBlockId: String?,
  onToggleEditingBlockId: (String) -> Unit,
  viewModel: ChangeReviewViewModel,
  targetType: CommentAnchor.TargetType,
  testTag: String,
  paragraphSpacing: Dp,
  onLinkClick: (String) -> Unit,
) {
  // A block owns its own id and its list items' ids. The trailing `_item_` keeps block 1 from
  // claiming overview_block_10_item_0.
  fun isOfBlock(id: String?) = id == commentTargetId || id?.startsWith("${commentTargetId}_item_") == true
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // The editor is shown here only when the open id belongs to this block or one of its items.
  val editingId = activeEditingBlockId?.takeIf(::isOfBlock)
  val renderer =
    remember(myStyling, isHovered || editingId != null, commentTargetId, index, onToggleEditingBlockId) {
      OverviewInlineBlockRenderer(myStyling, isHovered || editingId != null, onToggleEditingBlockId, commentTargetId, index)
    }
  Column(Modifier.fillMaxWidth().padding(bottom = paragraphSpacing).hoverable(interactionSource).testTag(testTag)) {
    renderer.RenderBlock(block, enabled = true, onUrlClick = onLinkClick, modifier = Modifier)
    if (editingId != null) {
      ChangeReviewCommentEditor(
        onSave = { text ->
          viewModel.commentController.createThread(editingId, listOf(CommentAnchor(targetType)), text)
          onToggleEditingBlockId(editingId)
        },
        onCancel = { onToggleEditingBlockId(editingId) },
      )
    }
    // Threads on the block's list items are listed under the block as well.
    allCommentThreads.filter { isOfBlock(it.targetId) }.forEach { thread ->
      CommentThreadCard(
        thread = thread,
        onSendReply = viewModel.commentController::sendThreadReply,
        onResolveThread = viewModel.commentController::resolveThread,
        onReopenThread = viewModel.commentController::reopenThread,
      )
    }
  }
}

/*
 * Renders Jewel markdown blocks for the change review view, passing paragraphs and headings
 * through LinkIconInlineRenderer so that link destinations found in iconsByDestination show icons
 * as inline content. Headings that contain an image anywhere in their inline tree go to the
 * default renderer instead. Fenced code blocks whose language passes isDiffBlock are drawn by a
 * CustomDiffBlockRenderer inside a horizontally scrolling box. That box reports its measured width
 * back to the diff renderer through a shared int state.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.timeline.messages.CustomDiffBlockRenderer
import com.android.studio.ml.bot.ui.compose.timeline.messages.DiffHorizontalScrollbar
import com.google.studiobot.ui.components.markdown.LinkIconInlineRenderer
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.WithInlineMarkdown
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

open class ChangeReviewMarkdownBlockRenderer(
  private val markdownStyling: MarkdownStyling,
  protected val iconsByDestination: Map<String, KeyedIcon> = emptyMap(),
) :
  DefaultMarkdownBlockRenderer(
    markdownStyling,
    inlineRenderer = ChangeReviewInlineMarkdownRenderer(),
  ) {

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
    // The annotated text is rebuilt only when one of these keys changes. A new onUrlClick lambda
    // on every recomposition therefore rebuilds it each time.
    val renderedContent =
      remember(block.inlineContent, styling.inlinesStyling, enabled, iconsByDestination, onUrlClick) {
        LinkIconInlineRenderer.renderInlineMarkdownWithLinkIcons(
          inlineRenderer = inlineRenderer,
          inlineContent = block.inlineContent,
          styling = styling.inlinesStyling,
          enabled = enabled,
          onUrlClick = onUrlClick,
          iconsByDestination = iconsByDestination,
        )
      }
    // An unspecified style color falls back to LocalContentColor. The last takeOrElse only applies
    // when both are unspecified, and it yields the same unspecified color.
    val baseContentColor =
      styling.inlinesStyling.textStyle.color
        .takeOrElse { LocalContentColor.current }
        .takeOrElse { styling.inlinesStyling.textStyle.color }
    // Merging overrides only the color and keeps every other attribute of the inline text style.
    val textStyle = styling.inlinesStyling.textStyle.merge(TextStyle(color = baseContentColor))

    Text(
      text = renderedContent.text,
      modifier = modifier,
      textAlign = TextAlign.Start,
      inlineContent = renderedContent.inlineContent,
      onTextLayout = onTextLayout,
      style = textStyle,
      maxLines = maxLines,
      overflow = overflow,
      softWrap = softWrap,
    )
  }

  @Composable
  override fun RenderHeading(
      block: MarkdownBlock.Heading,
      styling: MarkdownStyling.Heading.HN,
      enabled: Boolean,
      onUrlClick: (String) -> Unit,
      modifier: Modifier
  ) {
    // Keyed on the block alone, so the image scan reruns only when a different heading block
    // arrives.
    val hasImages =
      remember(block) { block.inlineContent.any { hasImage(it) } }

    // Headings that contain images skip the link-icon path entirely and get no icons.
    if (hasImages) {
      super.RenderHeading(block, styling, enabled, onUrlClick, modifier)
      return
    }

    // Unlike the paragraph path, the renderer itself is also a key here, so swapping
    // inlineRenderer rebuilds the text.
    val renderedContent =
      remember(block.inlineContent, styling.inlinesStyling, enabled, iconsByDestination, onUrlClick, inlineRenderer) {
        LinkIconInlineRenderer.renderInlineMarkdownWithLinkIcons(
          inlineRenderer = inlineRenderer,
          inlineContent = block.inlineContent,
          styling = styling.inlinesStyling,
          enabled = enabled,
          onUrlClick = onUrlClick,
          iconsByDestination = iconsByDestination,
        )
      }
    val baseContentColor = styling.inlinesStyling.textStyle.color.takeOrElse { LocalContentColor.current }
    val textStyle = styling.inlinesStyling.textStyle.merge(TextStyle(color = baseContentColor))

    Column(modifier = modifier.padding(styling.padding)) {
      Text(
        text = renderedContent.text,
        textAlign = TextAlign.Start,
        inlineContent = renderedContent.inlineContent,
        style = textStyle,
      )

      // The gap and the divider are drawn only for a positive underline width, so a zero width
      // leaves just the text.
      if (styling.underlineWidth > 0.dp) {
        Spacer(modifier = Modifier.height(styling.underlineGap))
        Divider(
          orientation = Orientation.Horizontal,
          modifier = Modifier.fillMaxWidth(),
          color = styling.underlineColor,
          thickness = styling.underlineWidth,
        )
      }
    }
  }

  /**
   * Recurses through every WithInlineMarkdown container. An Image nested at any depth, for example
   * inside emphasis, makes the whole result true.
   */
  private fun hasImage(markdown: InlineMarkdown): Boolean {
    if (markdown is InlineMarkdown.Image) return true
    if (markdown is WithInlineMarkdown) {
      return markdown.inlineContent.any { hasImage(it) }
    }
    return false
  }

  @Composable
  override fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    // Blocks that fail isDiffBlock keep the inherited fenced-code rendering.
    if (isDiffBlock(block.language)) {
      RenderDiffBlock(block, styling, enabled, modifier)
    } else {
      super.RenderFencedCodeBlock(block, styling, enabled, modifier)
    }
  }

  @Composable
  private fun RenderDiffBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    // Holds 0 until the first layout pass. The diff renderer receives this same state object, so
    // it sees every width written by onSizeChanged.
    val boxWidthPx = remember { mutableIntStateOf(0) }
    val horizontalScrollState = rememberScrollState()
    // Built once per markdownStyling and reused across recompositions. It is given the class-level
    // styling, not the per-block fenced styling parameter.
    val diffRenderer =
      remember(markdownStyling) {
        CustomDiffBlockRenderer(
          isNewFile = false,
          styling = markdownStyling,
          parentWidthPx = boxWidthPx,
        )
      }

    // Do not add a border when borderWidth is 0.dp.
    val borderModifier =
      if (styling.borderWidth > 0.dp) {
        Modifier.border(styling.borderWidth, styling.borderColor, styling.shape)
      } else {
        Modifier
      }

    // Size is measured on the full-width box before drawing. The background and border use the
    // block's shape, and the final clip keeps scrolled content inside that shape.
    Box(
      modifier =
        modifier
          .fillMaxWidth()
          .onSizeChanged { boxWidthPx.intValue = it.width }
          .background(styling.background, styling.shape)
          .then(borderModifier)
          .clip(styling.shape)
    ) {
      // The inner box shares horizontalScrollState with the scrollbar below, so both move
      // together.
      Box(
        modifier =
          Modifier.fillMaxWidth()
            .horizontalScroll(horizontalScrollState)
            .testTag("ComposeDiffBlock")
      ) {
        // A plain Modifier is passed because width, background, border and clipping are already
        // applied by the enclosing boxes.
        diffRenderer.RenderFencedCodeBlock(block, styling, enabled, Modifier)
      }
      // Placed outside the scrolling box, so the scrollbar stays in view while the diff content
      // scrolls beneath it.
      DiffHorizontalScrollbar(horizontalScrollState)
    }
  }
}

// Stand-in for Jewel's markdown renderers (org.jetbrains.jewel.markdown.rendering): inline nodes to
// styled text with clickable links, and each block kind to Compose foundation layouts; fenced code
// goes through the provided code highlighter.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

/** Turns inline markdown into styled text. */
interface InlineMarkdownRenderer {
  fun renderAsAnnotatedString(
    inlineMarkdown: Iterable<InlineMarkdown>,
    styling: InlinesStyling,
    enabled: Boolean,
    onUrlClicked: ((String) -> Unit)? = null,
  ): AnnotatedString
}

open class DefaultInlineMarkdownRenderer : InlineMarkdownRenderer {
  override fun renderAsAnnotatedString(
    inlineMarkdown: Iterable<InlineMarkdown>,
    styling: InlinesStyling,
    enabled: Boolean,
    onUrlClicked: ((String) -> Unit)?,
  ): AnnotatedString = buildAnnotatedString { append(inlineMarkdown, styling, enabled, onUrlClicked) }

  protected open fun AnnotatedString.Builder.append(nodes: Iterable<InlineMarkdown>, styling: InlinesStyling, enabled: Boolean, onUrlClicked: ((String) -> Unit)?) {
    for (node in nodes) {
      when (node) {
        is InlineMarkdown.Text -> append(node.content)
        is InlineMarkdown.Code -> withStyle(styling.inlineCode) { append(node.content) }
        is InlineMarkdown.Emphasis -> withStyle(styling.emphasis) { append(node.inlineContent, styling, enabled, onUrlClicked) }
        is InlineMarkdown.StrongEmphasis -> withStyle(styling.strongEmphasis) { append(node.inlineContent, styling, enabled, onUrlClicked) }
        is InlineMarkdown.Link ->
          if (enabled && onUrlClicked != null) {
            withLink(LinkAnnotation.Clickable(node.destination) { onUrlClicked(node.destination) }) {
              withStyle(styling.link) { append(node.inlineContent, styling, enabled, onUrlClicked) }
            }
          } else {
            withStyle(styling.link) { append(node.inlineContent, styling, enabled, onUrlClicked) }
          }
        // Images show their alternative text.
        is InlineMarkdown.Image -> append(node.alt)
        is InlineMarkdown.HtmlInline -> append(node.content)
        InlineMarkdown.HardLineBreak -> append('\n')
        InlineMarkdown.SoftLineBreak -> append(' ')
      }
    }
  }
}

/** Draws markdown blocks; subclasses override the kinds they draw differently. */
open class DefaultMarkdownBlockRenderer(
  val rootStyling: MarkdownStyling,
  val inlineRenderer: InlineMarkdownRenderer = DefaultInlineMarkdownRenderer(),
) {
  @Composable
  open fun RenderBlocks(blocks: List<MarkdownBlock>, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(rootStyling.blockVerticalSpacing)) {
      for (block in blocks) RenderBlock(block, enabled, onUrlClick, Modifier)
    }
  }

  @Composable
  open fun RenderBlock(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    // Draws only the kinds of this stub's sealed model; Jewel's block renderer also takes renderer
    // extensions that draw custom blocks, which this one cannot receive.
    when (block) {
      is MarkdownBlock.Paragraph -> RenderParagraph(block, rootStyling.paragraph, enabled, onUrlClick, {}, modifier, TextOverflow.Clip, true, Int.MAX_VALUE)
      is MarkdownBlock.Heading -> RenderHeading(block, rootStyling.heading.level(block.level), enabled, onUrlClick, modifier)
      is MarkdownBlock.BlockQuote -> RenderBlockQuote(block, rootStyling.blockQuote, enabled, onUrlClick, modifier)
      is MarkdownBlock.ListBlock.UnorderedList -> RenderUnorderedList(block, rootStyling.list.unordered, enabled, onUrlClick, modifier)
      is MarkdownBlock.ListBlock.OrderedList -> RenderOrderedList(block, rootStyling.list.ordered, enabled, onUrlClick, modifier)
      is MarkdownBlock.ListItem -> RenderBlocks(block.children, enabled, onUrlClick, modifier)
      is MarkdownBlock.CodeBlock -> RenderCodeBlock(block, rootStyling.code, enabled, modifier)
      is MarkdownBlock.HtmlBlock -> Text(block.content, modifier, style = rootStyling.code.fenced.editorTextStyle)
      MarkdownBlock.ThematicBreak ->
        Divider(Orientation.Horizontal, modifier.padding(rootStyling.thematicBreak.padding), rootStyling.thematicBreak.lineColor, rootStyling.thematicBreak.lineWidth)
    }
  }

  @Composable
  open fun RenderParagraph(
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
    val text = remember(block, styling, enabled, onUrlClick) { inlineRenderer.renderAsAnnotatedString(block.inlineContent, styling.inlinesStyling, enabled, onUrlClick) }
    Text(text, modifier, overflow = overflow, softWrap = softWrap, maxLines = maxLines, onTextLayout = onTextLayout, style = styling.inlinesStyling.textStyle)
  }

  @Composable
  open fun RenderHeading(block: MarkdownBlock.Heading, styling: MarkdownStyling.Heading.HN, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    val text = remember(block, styling, enabled, onUrlClick) { inlineRenderer.renderAsAnnotatedString(block.inlineContent, styling.inlinesStyling, enabled, onUrlClick) }
    Column(modifier.padding(styling.padding)) {
      Text(text, style = styling.inlinesStyling.textStyle)
      if (styling.underlineWidth > 0.dp) {
        Spacer(Modifier.height(styling.underlineGap))
        Divider(Orientation.Horizontal, Modifier.fillMaxWidth(), styling.underlineColor, styling.underlineWidth)
      }
    }
  }

  @Composable
  open fun RenderBlockQuote(block: MarkdownBlock.BlockQuote, styling: MarkdownStyling.BlockQuote, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    Row(modifier) {
      Divider(Orientation.Vertical, Modifier.height(androidx.compose.foundation.layout.IntrinsicSize.Min), styling.lineColor, styling.lineWidth)
      RenderBlocks(block.children, enabled, onUrlClick, Modifier.padding(styling.padding))
    }
  }

  @Composable
  open fun RenderUnorderedList(block: MarkdownBlock.ListBlock.UnorderedList, styling: MarkdownStyling.List.Unordered, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    Column(modifier.padding(styling.padding), verticalArrangement = Arrangement.spacedBy(if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing)) {
      for (item in block.children) {
        Row(verticalAlignment = Alignment.Top) {
          Text((styling.bullet ?: block.marker.first()).toString(), Modifier.widthIn(min = styling.markerMinWidth), style = styling.bulletStyle)
          Spacer(Modifier.width(styling.bulletContentGap))
          RenderBlock(item, enabled, onUrlClick, Modifier)
        }
      }
    }
  }

  @Composable
  open fun RenderOrderedList(block: MarkdownBlock.ListBlock.OrderedList, styling: MarkdownStyling.List.Ordered, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    Column(modifier.padding(styling.padding), verticalArrangement = Arrangement.spacedBy(if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing)) {
      block.children.forEachIndexed { index, item ->
        Row(verticalAlignment = Alignment.Top) {
          Text("${block.startFrom + index}${block.delimiter}", Modifier.widthIn(min = styling.numberMinWidth), style = styling.numberStyle)
          Spacer(Modifier.width(styling.numberContentGap))
          RenderBlock(item, enabled, onUrlClick, Modifier)
        }
      }
    }
  }

  @Composable
  open fun RenderCodeBlock(block: MarkdownBlock.CodeBlock, styling: MarkdownStyling.Code, enabled: Boolean, modifier: Modifier) {
    when (block) {
      is MarkdownBlock.CodeBlock.FencedCodeBlock -> RenderFencedCodeBlock(block, styling.fenced, enabled, modifier)
      is MarkdownBlock.CodeBlock.IndentedCodeBlock -> RenderIndentedCodeBlock(block, styling.indented, enabled, modifier)
    }
  }

  @Composable
  open fun RenderFencedCodeBlock(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    val highlighter = LocalCodeHighlighter.current
    val flow = remember(highlighter, block) { highlighter.highlight(block.content, block.language.orEmpty()) }
    val highlighted by flow.collectAsState(AnnotatedString(block.content))
    CodeBox(highlighted, styling.editorTextStyle, styling.padding, styling.shape, styling.background, styling.borderWidth, styling.borderColor, modifier)
  }

  @Composable
  open fun RenderIndentedCodeBlock(block: MarkdownBlock.CodeBlock.IndentedCodeBlock, styling: MarkdownStyling.Code.Indented, enabled: Boolean, modifier: Modifier) {
    CodeBox(AnnotatedString(block.content), styling.editorTextStyle, styling.padding, styling.shape, styling.background, styling.borderWidth, styling.borderColor, modifier)
  }

  @Composable
  private fun CodeBox(
    text: AnnotatedString,
    style: androidx.compose.ui.text.TextStyle,
    padding: androidx.compose.foundation.layout.PaddingValues,
    shape: androidx.compose.ui.graphics.Shape,
    background: androidx.compose.ui.graphics.Color,
    borderWidth: androidx.compose.ui.unit.Dp,
    borderColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier,
  ) {
    Box(modifier.fillMaxWidth().background(background, shape).border(borderWidth, borderColor, shape).padding(padding).horizontalScroll(rememberScrollState())) {
      Text(text, style = style.copy(color = style.color.takeIfSpecified() ?: JewelTheme.globalColors.text.normal), softWrap = false)
    }
  }
}

private fun androidx.compose.ui.graphics.Color.takeIfSpecified() = takeIf { it != androidx.compose.ui.graphics.Color.Unspecified }

// Stand-in for Jewel's Markdown composables (org.jetbrains.jewel.markdown): parse markdown with the
// current processor and draw its blocks with a block renderer.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

@Composable
fun Markdown(
  markdown: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  selectable: Boolean = false,
  onUrlClick: (String) -> Unit = {},
  markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
  blockRenderer: DefaultMarkdownBlockRenderer = remember(markdownStyling) { DefaultMarkdownBlockRenderer(markdownStyling) },
) {
  val processor = LocalMarkdownProcessor.current
  val blocks = remember(markdown, processor) { processor.processMarkdownDocument(markdown) }
  Markdown(blocks, markdown, modifier, enabled, selectable, onUrlClick, markdownStyling, blockRenderer)
}

@Composable
fun Markdown(
  markdownBlocks: List<MarkdownBlock>,
  rawMarkdown: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  selectable: Boolean = false,
  onUrlClick: (String) -> Unit = {},
  markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
  blockRenderer: DefaultMarkdownBlockRenderer = remember(markdownStyling) { DefaultMarkdownBlockRenderer(markdownStyling) },
) {
  if (selectable) SelectionContainer(modifier) { blockRenderer.RenderBlocks(markdownBlocks, enabled, onUrlClick, Modifier) }
  else blockRenderer.RenderBlocks(markdownBlocks, enabled, onUrlClick, modifier)
}

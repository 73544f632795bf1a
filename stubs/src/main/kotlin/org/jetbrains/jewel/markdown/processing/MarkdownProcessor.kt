// Stand-in for Jewel's markdown processor (org.jetbrains.jewel.markdown.processing): parses markdown
// with the served commonmark parser and turns its nodes into markdown blocks.
package org.jetbrains.jewel.markdown.processing

import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock

/**
 * Takes only a commonmark parser and keeps only the core node kinds matched below, dropping any
 * other node; Jewel's processor also takes processor extensions that turn such nodes into custom
 * blocks.
 */
class MarkdownProcessor(private val parser: Parser = Parser.builder().build()) {
  /** The blocks of [rawMarkdown], in document order. */
  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocks(parser.parse(rawMarkdown))

  private fun children(node: Node): Sequence<Node> = generateSequence(node.firstChild) { it.next }

  private fun blocks(parent: Node): List<MarkdownBlock> = children(parent).mapNotNull(::block).toList()

  private fun block(node: Node): MarkdownBlock? =
    when (node) {
      is Paragraph -> MarkdownBlock.Paragraph(inlines(node))
      is Heading -> MarkdownBlock.Heading(inlines(node), node.level)
      is BlockQuote -> MarkdownBlock.BlockQuote(blocks(node))
      is BulletList -> MarkdownBlock.ListBlock.UnorderedList(items(node), node.isTight, node.marker ?: "-")
      is OrderedList -> MarkdownBlock.ListBlock.OrderedList(items(node), node.isTight, node.markerStartNumber ?: 1, node.markerDelimiter ?: ".")
      is ListItem -> MarkdownBlock.ListItem(blocks(node))
      is FencedCodeBlock -> MarkdownBlock.CodeBlock.FencedCodeBlock(node.literal.removeSuffix("\n"), node.info?.substringBefore(' ')?.takeIf { it.isNotBlank() })
      is IndentedCodeBlock -> MarkdownBlock.CodeBlock.IndentedCodeBlock(node.literal.removeSuffix("\n"))
      is HtmlBlock -> MarkdownBlock.HtmlBlock(node.literal)
      is ThematicBreak -> MarkdownBlock.ThematicBreak
      else -> null
    }

  private fun items(list: Node): List<MarkdownBlock.ListItem> = children(list).filterIsInstance<ListItem>().map { MarkdownBlock.ListItem(blocks(it)) }.toList()

  private fun inlines(parent: Node): List<InlineMarkdown> = children(parent).mapNotNull(::inline).toList()

  private fun inline(node: Node): InlineMarkdown? =
    when (node) {
      is Text -> InlineMarkdown.Text(node.literal)
      is Code -> InlineMarkdown.Code(node.literal)
      is Emphasis -> InlineMarkdown.Emphasis(inlines(node))
      is StrongEmphasis -> InlineMarkdown.StrongEmphasis(inlines(node))
      is Link -> InlineMarkdown.Link(node.destination, node.title, inlines(node))
      is Image -> InlineMarkdown.Image(node.destination, children(node).filterIsInstance<Text>().joinToString("") { it.literal }, node.title, inlines(node))
      is HtmlInline -> InlineMarkdown.HtmlInline(node.literal)
      is HardLineBreak -> InlineMarkdown.HardLineBreak
      is SoftLineBreak -> InlineMarkdown.SoftLineBreak
      else -> null
    }
}

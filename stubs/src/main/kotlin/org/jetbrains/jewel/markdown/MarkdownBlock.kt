// Stand-in for Jewel's markdown model (org.jetbrains.jewel.markdown): the blocks and inline nodes
// that the markdown processor builds from a commonmark document and the renderers draw.
package org.jetbrains.jewel.markdown

/**
 * This sealed model has no custom block kind, so every block is one of the kinds below; Jewel's
 * model also has a custom block kind that its extensions produce.
 */
sealed interface MarkdownBlock {
  data class Paragraph(override val inlineContent: List<InlineMarkdown>) : MarkdownBlock, WithInlineMarkdown

  data class Heading(override val inlineContent: List<InlineMarkdown>, val level: Int) : MarkdownBlock, WithInlineMarkdown

  data class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock

  sealed interface ListBlock : MarkdownBlock {
    val children: List<ListItem>
    val isTight: Boolean

    data class OrderedList(override val children: List<ListItem>, override val isTight: Boolean, val startFrom: Int, val delimiter: String) : ListBlock

    data class UnorderedList(override val children: List<ListItem>, override val isTight: Boolean, val marker: String) : ListBlock
  }

  data class ListItem(val children: List<MarkdownBlock>) : MarkdownBlock

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    data class IndentedCodeBlock(override val content: String) : CodeBlock

    /**
     * Carries the fence's language as a plain string (the first word of the info string), where
     * Jewel's fenced block carries a MIME type.
     */
    data class FencedCodeBlock(override val content: String, val language: String?) : CodeBlock
  }

  data class HtmlBlock(val content: String) : MarkdownBlock

  object ThematicBreak : MarkdownBlock
}

/** A node that holds inline nodes. */
interface WithInlineMarkdown {
  val inlineContent: List<InlineMarkdown>
}

sealed interface InlineMarkdown {
  data class Text(val content: String) : InlineMarkdown

  data class Code(val content: String) : InlineMarkdown

  data class Emphasis(override val inlineContent: List<InlineMarkdown>) : InlineMarkdown, WithInlineMarkdown

  data class StrongEmphasis(override val inlineContent: List<InlineMarkdown>) : InlineMarkdown, WithInlineMarkdown

  data class Link(val destination: String, val title: String?, override val inlineContent: List<InlineMarkdown>) : InlineMarkdown, WithInlineMarkdown

  data class Image(val source: String, val alt: String, val title: String?, override val inlineContent: List<InlineMarkdown>) : InlineMarkdown, WithInlineMarkdown

  data class HtmlInline(val content: String) : InlineMarkdown

  object HardLineBreak : InlineMarkdown

  object SoftLineBreak : InlineMarkdown
}

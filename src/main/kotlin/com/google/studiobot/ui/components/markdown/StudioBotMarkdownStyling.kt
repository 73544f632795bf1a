package com.google.studiobot.ui.components.markdown

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.em
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.InlineMarkdownRenderer
import org.jetbrains.jewel.markdown.rendering.InlinesStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** The chat's markdown styling. */
object StudioBotMarkdownStyling {
  /** The theme's markdown styling; links are opened by [onUrlClick] of the renderer that draws with it. */
  @Composable
  @Suppress("UNUSED_PARAMETER")
  fun create(onUrlClick: (String) -> Unit): MarkdownStyling = JewelTheme.markdownStyling
}

/** Inline markdown with an icon before each link whose destination has one. */
object LinkIconInlineRenderer {
  class RenderedInline(val text: AnnotatedString, val inlineContent: Map<String, InlineTextContent>)

  fun renderInlineMarkdownWithLinkIcons(
    inlineRenderer: InlineMarkdownRenderer,
    inlineContent: List<InlineMarkdown>,
    styling: InlinesStyling,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    iconsByDestination: Map<String, KeyedIcon>,
  ): RenderedInline {
    val text = inlineRenderer.renderAsAnnotatedString(inlineContent, styling, enabled, onUrlClick)
    val links = text.getLinkAnnotations(0, text.length).filter { (it.item as? LinkAnnotation.Url)?.url in iconsByDestination }
    if (links.isEmpty()) return RenderedInline(text, emptyMap())
    val icons = mutableMapOf<String, InlineTextContent>()
    val withIcons = buildAnnotatedString {
      var at = 0
      for (link in links) {
        val url = (link.item as LinkAnnotation.Url).url
        append(text.subSequence(at, link.start))
        appendInlineContent(url, url)
        icons[url] = InlineTextContent(Placeholder(1.em, 1.em, PlaceholderVerticalAlign.TextCenter)) { KnownIcon(iconsByDestination.getValue(url)) }
        at = link.start
      }
      append(text.subSequence(at, text.length))
    }
    return RenderedInline(withIcons, icons)
  }
}

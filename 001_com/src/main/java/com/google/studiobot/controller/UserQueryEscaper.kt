/*
 * Escapes HTML-like tags in chat text so that only a small set of formatting tags, plus br and hr,
 * survive, while anything inside Markdown code is left untouched. escape first finds code spans
 * and blocks with a CommonMark parse and collects tag matches only in the gaps between them. It
 * then pairs opening and closing formatting tags with a stack and rebuilds the text, turning the
 * angle brackets of every unpaired or disallowed tag into entities.
 */
package com.google.studiobot.controller

import androidx.compose.runtime.internal.StabilityInferred
import java.util.Locale
import java.util.regex.MatchResult
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Code
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Node
import org.commonmark.parser.IncludeSourceSpans
import org.commonmark.parser.Parser

@StabilityInferred(parameters = 1)
object UserQueryEscaper {

  /**
   * Group 1 holds the tag name with any leading slash. Attributes must follow whitespace, and an
   * optional slash may come before the closing bracket, so "<a href=x>" and "<br/>" match but "<
   * b>" does not.
   */
  private val TAG_PATTERN =
    Pattern.compile("<(/?[a-zA-Z][a-zA-Z0-9_\\-.:]*)(?:\\s+[^>]*)?/?>")
  /**
   * Source spans for both blocks and inlines are needed so that code nodes report their offsets
   * into the input.
   */
  private val MARKDOWN_PARSER = Parser.builder()
    .includeSourceSpans(IncludeSourceSpans.BLOCKS_AND_INLINES)
    .build()

  /**
   * One matched tag. keep starts false and is set only by the pairing pass in escape, which
   * decides whether rawText is written as is or entity-escaped.
   */
  private class TagOccurrence(
    val range: IntRange,
    val isClosing: Boolean,
    val isSelfClosing: Boolean,
    val tagName: String,
    val rawText: String,
    var keep: Boolean = false,
  )

  /**
   * Escapes non-whitelisted HTML tags in the given text, unless they are part of a code block.
   *
   * @param text The input text to escape.
   * @return The escaped text.
   */
  fun escape(text: String): String {
    // These early exits skip the Markdown parse when no tag can be present.
    if (!text.contains('<') || !text.contains('>')) return text
    val firstMatcher = TAG_PATTERN.matcher(text)
    if (!firstMatcher.find()) return text

    val allMatches = findTagMatchesOutsideCode(text)
    if (allMatches.isEmpty()) return text

    val tagOccurrences =
      allMatches.map { matchResult ->
        val rawTagText = matchResult.group()
        val rawTagName = matchResult.group(1)
        val isClosing = rawTagName.startsWith("/")
        val tagWithoutSlash = if (isClosing) rawTagName.substring(1) else rawTagName
        val tagName = tagWithoutSlash.lowercase(Locale.ROOT)
        // A tag counts as self-closing if it is written with "/>" or is br or hr, so "<br>" and
        // "</br>" both take the first branch below.
        val isSelfClosing = rawTagText.endsWith("/>") || isAllowedSelfClosingTag(tagName)

        TagOccurrence(
          range = matchResult.start()..<matchResult.end(),
          isClosing = isClosing,
          isSelfClosing = isSelfClosing,
          tagName = tagName,
          rawText = rawTagText,
        )
      }

    val openTagsStack = mutableListOf<TagOccurrence>()
    for (occurrence in tagOccurrences) {
      if (occurrence.isSelfClosing) {
        if (isAllowedSelfClosingTag(occurrence.tagName)) {
          occurrence.keep = true
        }
      } else if (occurrence.isClosing) {
        if (isAllowedFormattingTag(occurrence.tagName)) {
          // Find a matching open tag in the stack. We allow mismatched nesting.
          val stackIdx = openTagsStack.indexOfLast { it.tagName == occurrence.tagName }
          // Closing tags with no match stay unkept. Example: "<b><i>x</b>" pushes b and i, then
          // "</b>" finds b at index 0, keeps both b tags and pops i as well, so "<i>" is escaped
          // later.
          if (stackIdx != -1) {
            openTagsStack[stackIdx].keep = true
            occurrence.keep = true
            // Remove from stack up to and including the matched tag
            while (openTagsStack.size > stackIdx) {
              openTagsStack.removeAt(openTagsStack.size - 1)
            }
          }
        }
      } else {
        if (isAllowedFormattingTag(occurrence.tagName)) {
          openTagsStack.add(occurrence)
        }
      }
    }

    val sb = StringBuilder()
    var current = 0
    // Matches come in ascending order and never overlap, so the text between them is copied
    // unchanged and only tag text is rewritten.
    for (occurrence in tagOccurrences) {
      if (occurrence.range.first > current) {
        sb.append(text.substring(current, occurrence.range.first))
      }

      if (occurrence.keep) {
        sb.append(occurrence.rawText)
      } else {
        // For example, "<div>" becomes "&lt;div&gt;".
        sb.append(occurrence.rawText.replace("<", "&lt;").replace(">", "&gt;"))
      }
      // range.last is inclusive, so the next copy starts one position past it.
      current = occurrence.range.last + 1
    }

    if (current < text.length) {
      sb.append(text.substring(current))
    }

    return sb.toString()
  }

  /**
   * Finds all occurrences of tags in the text that match [TAG_PATTERN], excluding those that are
   * within code blocks.
   *
   * This method uses [MARKDOWN_PARSER] to distinguish which parts of the text are code.
   */
  private fun findTagMatchesOutsideCode(text: String): List<MatchResult> {
    val matches = mutableListOf<MatchResult>()
    val matcher = TAG_PATTERN.matcher(text)
    var currentPos = 0

    // Setting the region limits the search to the range from currentPos up to end, so no match can
    // run past end into a code range.
    fun collectMatches(end: Int) {
      if (end > currentPos) {
        matcher.region(currentPos, end)
        while (matcher.find()) {
          matches.add(matcher.toMatchResult())
        }
      }
    }

    val codeRanges = findCodeRanges(text)
    for (range in codeRanges) {
      collectMatches(range.first)
      // maxOf keeps currentPos from moving backwards when the sorted ranges overlap or nest.
      currentPos = maxOf(currentPos, range.last + 1)
    }
    collectMatches(text.length)
    return matches
  }

  private fun findCodeRanges(text: String): List<IntRange> {
    val codeRanges = mutableListOf<IntRange>()
    // Replacing every '<' stops CommonMark from reading tags as inline or block HTML, which could
    // hide backticks or fences. Both are single UTF-16 characters, so the parser's offsets still
    // line up with text.
    val preprocessed = text.replace('<', '§')
    val document = MARKDOWN_PARSER.parse(preprocessed)
    document.accept(object : AbstractVisitor() {
      override fun visit(code: Code) {
        addSourceRanges(code)
      }

      override fun visit(fencedCodeBlock: FencedCodeBlock) {
        addSourceRanges(fencedCodeBlock)
      }

      override fun visit(indentedCodeBlock: IndentedCodeBlock) {
        addSourceRanges(indentedCodeBlock)
      }

      private fun addSourceRanges(node: Node) {
        for (span in node.sourceSpans) {
          val range = span.inputIndex..<(span.inputIndex + span.length)
          codeRanges.add(range)
        }
      }
    })
    // Sorting by start lets findTagMatchesOutsideCode walk the gaps from left to right.
    codeRanges.sortBy { it.first }
    return codeRanges
  }

  /**
   * Returns true if the given tag is allowed to keep its formatting.
   *
   * List of allowed tags is:
   * ```html
   *   <strong>, </strong>
   *   <a>, </a>
   *   <b>, </b>
   *   <i>, </i>
   *   <em>, </em>
   *   <tt>, </tt>
   *   <code>, </code>
   * ```
   */
  private fun isAllowedFormattingTag(tagName: String) = when (tagName) {
    "strong", "a", "b", "i", "em", "tt", "code" -> true
    else -> false
  }

  /**
   * Only br and hr may stand alone, so any other self-closing tag is escaped.
   */
  private fun isAllowedSelfClosingTag(tagName: String) = tagName == "br" || tagName == "hr"
}

/*
 * Helpers for finding and rewriting links in markdown text. They test path characters, trim
 * sentence punctuation off a path's end, match brackets, escape labels and turn paths into file
 * URLs. MarkdownLink spans are half-open [start, end) indices into the original markdown.
 */
package com.android.studio.ml.linkify

import com.google.studiobot.agentsdk.utils.encodeUrl
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import java.io.File

/** A link found in markdown text: the span [start, end) of [markdown] it replaces, its label and its target. */
interface MarkdownLink {
  val markdown: String
  val start: Int
  val end: Int
  val label: String
  val url: String
  val file: File?
}

/** The path tracker a trajectory keeps for linking paths in its answers. */
val PATH_TRACKER_KEY: Key<PathTracker> = Key.create("linkify.pathTracker")

/** Characters that continue a path (separators aside): names, extensions and line fragments such as `:12` or `#L3-5`. */
fun isPathCharacter(c: Char): Boolean = c.isLetterOrDigit() || c in "._-~:#+@%$="

/** The end of the path in [start, end) of [markdown], less the punctuation and spaces a sentence puts after it. */
fun trimPathEnd(markdown: String, start: Int, end: Int): Int {
  var actualEnd = end
  // The loop never goes below start. Example: for a span covering "a/b.kt).", it drops '.' and
  // then ')', and stops at 't'.
  while (actualEnd > start && (markdown[actualEnd - 1] in ".,;:!?)'\"*`" || markdown[actualEnd - 1].isWhitespace())) actualEnd--
  return actualEnd
}

/** The index of the `]` closing a bracket opened just before [from], or -1. */
fun findClosingBracket(markdown: String, from: Int): Int = findClosing(markdown, from, '[', ']')

/** The index of the `)` closing a parenthesis opened just before [from], or -1. */
fun findClosingParenthesis(markdown: String, from: Int): Int = findClosing(markdown, from, '(', ')')

/**
 * Scans forward from from and counts nested open and close pairs, returning the first close found
 * at depth 0. A backslash skips the next character, and reaching a newline or the end of the text
 * gives -1. Example: for "a[b]c]" from 0, '[' at 1 raises the depth, the ']' at 3 lowers it, and
 * the ']' at 5 is returned.
 */
private fun findClosing(markdown: String, from: Int, open: Char, close: Char): Int {
  var depth = 0
  var i = from
  while (i < markdown.length) {
    when (markdown[i]) {
      '\\' -> i++
      '\n' -> return -1
      open -> depth++
      close -> if (depth == 0) return i else depth--
    }
    i++
  }
  return -1
}

/** [label] with the characters markdown would read as markup escaped. */
fun escapeMarkdownLabel(label: String): String = label.replace(Regex("""([\\\[\]*_`<>])"""), """\\$1""")

/** The file this path names, with `~/` read as the user's home. */
fun String.toFile(): File = File(if (startsWith("~/")) OSAgnosticPathUtil.expandUserHome(this) else this)

/** The URL a link to [file] points at: its `file://` URL, encoded where it holds characters a link can't. */
fun fileToUrlString(file: File): String = encodeUrl("file://" + FileUtil.toSystemIndependentName(file.absolutePath))

/** How many characters this string and [other] share at their ends. */
fun String.commonSuffixLength(other: String): Int = commonSuffixWith(other).length

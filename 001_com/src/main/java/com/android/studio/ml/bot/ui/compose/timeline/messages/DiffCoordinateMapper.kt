package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.tools.idea.studiobot.DiffLineNumber
import com.intellij.diff.tools.util.text.LineOffsets
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

/**
 * Pure math helpers that map between diff-snippet coordinates and document coordinates.
 *
 * These helpers convert snippet-local positions and spans into live-document offsets,
 * and vice versa.
 *
 * - **Snippet position** – a (lineIndex, column) pair relative to the snippet string.
 *   Column 0 is the first character *after* the diff prefix char (`+`, `-`, space or a
 *   zero-width space). The diff prefix is cosmetic and not part of the source text.
 * - **Document position** – a (lineNumber1Based, absoluteOffset) pair in the document.
 */
internal object DiffCoordinateMapper {

  /**
   * Returns the code payload bounds for a single snippet line.
   *
   * The payload is the visible text after removing a leading diff prefix (`+`, `-`, space or a
   * zero-width space) when present, capped to the current line content (excluding a trailing
   * carriage return).
   */
  internal fun snippetLine(
    snippetText: CharSequence,
    lineIndex: Int,
    hasDiffPrefix: Boolean = true,
    lineOffsets: LineOffsets = LineOffsetsUtil.create(snippetText),
  ): DiffSnippetLine? {
    if (lineIndex !in 0 until lineOffsets.lineCount) return null

    val safeLineStart = lineOffsets.getLineStart(lineIndex)
    val safeLineEnd = lineOffsets.getLineEnd(lineIndex).let {
      // A line ending in CRLF keeps its '\r' out of the payload, so "+ab\r" yields codeEnd at 'b'
      // + 1; the guard stops an empty line from reading before its own start.
      if (it > safeLineStart && snippetText[it - 1] == '\r') it - 1 else it
    }
    val linePrefixChar = if (safeLineStart < safeLineEnd) snippetText[safeLineStart] else null
    // The prefix is stripped only when hasDiffPrefix is set and the first char is one of the four
    // markers; otherwise codeStart equals lineStart, and an empty line always gets a zero-width
    // prefix.
    val prefixChar = if (hasDiffPrefix && (linePrefixChar == '+' || linePrefixChar == '-' ||
                                           linePrefixChar == ' ' || linePrefixChar == '\u200B')) 1 else 0
    val safeCodeStart = safeLineStart + prefixChar
    return DiffSnippetLine(safeLineStart, safeCodeStart, safeLineEnd)
  }

  /**
   * Determines if the character is part of a Java identifier.
   * This includes standard Java identifier characters (letters, digits, underscores, etc.) and
   * the backtick character, which is used in Kotlin for escaped identifiers.
   *
   * @param c The character to check.
   * @return `true` if the character is part of a Java identifier or is a backtick, `false` otherwise.
   */
  fun isIdentifierChar(c: Char): Boolean = Character.isJavaIdentifierPart(c) || c == '`'

  /**
   * Determines the range of characters that form an identifier at the given offset.
   * If the offset is not within an identifier, the range will be a single character.
   *
   * @param text The text to search within.
   * @param offset The offset to check for an identifier.
   * @return A [TextRange] representing the identifier range, or null if the offset is out of bounds.
   */
  fun identifierRangeAt(text: CharSequence, offset: Int): TextRange? {
    if (offset !in text.indices) return null
    if (!isIdentifierChar(text[offset])) return TextRange(offset, offset + 1)

    var start = offset
    while (start > 0 && isIdentifierChar(text[start - 1])) start--

    var end = offset + 1
    while (end < text.length && isIdentifierChar(text[end])) end++

    return TextRange(start, end)
  }

  /**
   * Converts a character offset in the diff snippet string to a line number and column.
   * The line number is 0-indexed, and the column is 0-indexed relative to the start of the snippet line content (after the diff prefix).
   *
   * @param snippetText The full text of the diff snippet.
   * @param charOffset The 0-indexed character offset in the snippetText.
   * @return A [DiffSnippetPosition] containing the line index and column, or null if the charOffset cannot be mapped.
   */
  fun snippetOffsetToPosition(
    snippetText: String,
    charOffset: Int,
    hasDiffPrefix: Boolean = true,
    lineOffsets: LineOffsets = LineOffsetsUtil.create(snippetText),
  ): DiffSnippetPosition? {
    if (charOffset !in snippetText.indices || lineOffsets.lineCount == 0) return null
    val lineIdx = lineOffsets.getLineNumber(charOffset)
    val line = snippetLine(snippetText, lineIdx, hasDiffPrefix, lineOffsets) ?: return null

    // Offsets on the trailing '\r' or newline map to no position, since they have no code column.
    if (charOffset >= line.codeEnd) return null
    // An offset on the prefix char maps to column 0 but is flagged as a marker, so document
    // mapping rejects it rather than treating it as the first code char.
    if (charOffset < line.codeStart) return DiffSnippetPosition(lineIdx, column = 0, isDiffMarker = true)
    return DiffSnippetPosition(lineIdx, column = charOffset - line.codeStart)
  }

  /**
   * Converts a [DiffSnippetPosition] (line index + code column) back to a character offset
   * in the live [document], bridging the snippet string coordinate space to the document's
   * absolute character offset space.
   *
   * Uses the new line number of the matching [DiffLineNumber]; returns null when the line has
   * no new line number or the position falls outside the document line.
   *
   * @param position A position in the snippet string.
   * @param lineNumbers Per-line diff metadata for the snippet, used to map lines to document line numbers.
   * @param document The current Document object.
   * @return A [DiffDocumentPosition] containing the 1-indexed line number and the absolute character offset, or null if it cannot be mapped.
   */
  fun snippetPositionToDocumentOffset(
    position: DiffSnippetPosition,
    lineNumbers: List<DiffLineNumber>,
    document: Document,
  ): DiffDocumentPosition? {
    if (position.isDiffMarker || position.column < 0) {
      return null
    }

    val diffLine = lineNumbers.getOrNull(position.lineIndex) ?: return null

    val targetLine = diffLine.newLineNumber ?: return null
    // Diff line numbers are 1-based; anything outside the document's current line range is refused
    // before converting to a 0-based index.
    if (targetLine !in 1..document.lineCount) return null
    val docLineIdx = targetLine - 1
    val docLineStart = document.getLineStartOffset(docLineIdx)
    val docLineEnd = document.getLineEndOffset(docLineIdx)
    val offset = docLineStart + position.column
    // The column must land before the document line end; a snippet line longer than the live line
    // would otherwise spill into the next line.
    if (offset >= docLineEnd) return null
    return DiffDocumentPosition(targetLine, offset)
  }

  fun isSnippetLineMatchingDocument(
    snippetText: CharSequence,
    lineIndex: Int,
    targetLine: Int,
    document: Document,
    hasDiffPrefix: Boolean = true,
    lineOffsets: LineOffsets = LineOffsetsUtil.create(snippetText),
  ): Boolean {
    if (targetLine !in 1..document.lineCount) return false

    val line = snippetLine(snippetText, lineIndex, hasDiffPrefix, lineOffsets) ?: return false
    val docText = document.immutableCharSequence
    val docLineStart = document.getLineStartOffset(targetLine - 1)
    // The trailing '\r' is trimmed on the document side as in snippetLine, so CRLF documents
    // compare equal to the same payload.
    val docLineEnd = document.getLineEndOffset(targetLine - 1).let {
      if (it > docLineStart && docText[it - 1] == '\r') it - 1 else it
    }

    return docText.subSequence(docLineStart, docLineEnd).contentEquals(
      snippetText.subSequence(line.codeStart, line.codeEnd)
    )
  }

  fun documentRangeToSnippetRange(
    snippetText: String,
    lineIndex: Int,
    targetLine: Int,
    documentRange: TextRange,
    document: Document,
    hasDiffPrefix: Boolean = true,
    lineOffsets: LineOffsets = LineOffsetsUtil.create(snippetText),
  ): TextRange? {
    if (targetLine !in 1..document.lineCount) return null

    val docLineStart = document.getLineStartOffset(targetLine - 1)
    val docLineEnd = document.getLineEndOffset(targetLine - 1)
    // The document range is clamped to the target line and turned into columns; a range spanning
    // several lines keeps only its part on this line.
    val startColumn = documentRange.startOffset.coerceIn(docLineStart, docLineEnd) - docLineStart
    val endColumn = documentRange.endOffset.coerceIn(docLineStart, docLineEnd) - docLineStart
    // An empty or inverted span after clamping has nothing to map.
    if (startColumn >= endColumn) return null

    val line = snippetLine(snippetText, lineIndex, hasDiffPrefix, lineOffsets) ?: return null
    if (line.codeStart >= line.codeEnd) return null

    // Columns are clamped again to the snippet payload, so a document line longer than the snippet
    // line is cut short here.
    val startOffset = (line.codeStart + startColumn).coerceIn(line.codeStart, line.codeEnd)
    val endOffset = (line.codeStart + endColumn).coerceIn(line.codeStart, line.codeEnd)
    if (startOffset >= endOffset) return null

    // The text is compared under the unclamped document columns against the clamped snippet span,
    // so a cut span only matches when the lengths still agree.
    val docSymbolText = document.charsSequence.subSequence(
      docLineStart + startColumn,
      docLineStart + endColumn,
    )
    val snippetSymbolText = snippetText.subSequence(startOffset, endOffset)
    // The range is returned only when the chars match, guarding against the live document having
    // drifted from the snippet.
    return if (docSymbolText.contentEquals(snippetSymbolText)) TextRange(startOffset, endOffset) else null
  }
}

/*
 * Turns the text of a unified diff into an AnnotatedString for a chat diff block.
 * SemanticDiffHighlighter lexes each side's code with the syntax highlighter of the file's
 * language and maps token offsets back into the diff. DiffCodeHighlighter then builds the shown
 * text: it replaces hunk headers with a placeholder, maps tokens to their lines, and adds
 * translucent backgrounds to added and removed lines. highlight runs this off the calling thread
 * in a flow that emits once, and buildDiffStructure gives the uncoloured structure at once.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Font
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified

/** A span of code, from [start] to [end], coloured as [key]. */
data class SemanticTokenInfo(val start: Int, val end: Int, val key: TextAttributesKey)

/** Colours the code blocks of one language ([languageId]) in the chat. */
interface HighlighterProvider {
  val languageId: String

  fun getHighlightedTokens(project: Project, scope: CoroutineScope, code: String): Flow<List<SemanticTokenInfo>>

  suspend fun collectTokenInfo(project: Project, virtualFile: VirtualFile?, text: String, colorScheme: EditorColorsScheme): List<SemanticTokenInfo>
}

/**
 * Colours the code of a unified diff of the file at [filePath] as that file's language does, from
 * the lexer of the language's syntax highlighter: the lines the new text has (context and added
 * lines) and, with [highlightRemovedLines], the removed ones too.
 */
class SemanticDiffHighlighter(private val project: Project?, private val filePath: String?, private val highlightRemovedLines: Boolean) {
  /** The coloured spans of [diff]'s code, in offsets of [diff]; none for a file of no known language. */
  fun tokens(diff: String): List<SemanticTokenInfo> {
    // The language comes from the file name alone. With no path, or a file type that is not a
    // language type, there are no tokens.
    val fileType = filePath?.let { FileTypeRegistry.getInstance().getFileTypeByFileName(File(it).name) } as? LanguageFileType ?: return emptyList()
    val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(fileType.language, project, null) ?: return emptyList()
    val lines = diff.split('\n')
    // lineStarts[k] is the offset of diff line k, counting one for each '\n'. For "a\nbc", that
    // gives 0, 2 and 5.
    val lineStarts = lines.runningFold(0) { offset, line -> offset + line.length + 1 }
    val tokens = mutableListOf<SemanticTokenInfo>()
    // Each side's code is lexed as one text, so that tokens that span lines are read right.
    val sides = listOfNotNull('+', '-'.takeIf { highlightRemovedLines })
    for (side in sides) {
      val codeLines = lines.indices.filter { lines[it].startsWith(' ') || lines[it].startsWith(side) }
      // Drops each line's one-character prefix before the lines are joined for the lexer.
      val code = codeLines.joinToString("\n") { lines[it].substring(1) }
      // A code line is one character shorter than its diff line but is followed by a '\n', so
      // adding the whole diff line's length gives the next code line's start.
      val codeStarts = codeLines.runningFold(0) { offset, line -> offset + lines[line].length }
      val lexer = highlighter.highlightingLexer
      lexer.start(code)
      while (lexer.tokenType != null) {
        // The last key of a token's highlights is used, and a token with none gets no span.
        val key = highlighter.getTokenHighlights(lexer.tokenType).lastOrNull()
        if (key != null) {
          // A token is cut at line ends and moved to its lines in the diff, after their prefix.
          for ((index, line) in codeLines.withIndex()) {
            val start = maxOf(lexer.tokenStart, codeStarts[index])
            // The token is cut to this code line, without its line break: the code line ends at
            // its start plus the diff line's length minus the prefix.
            val end = minOf(lexer.tokenEnd, codeStarts[index] + lines[line].length - 1)
            // The '-' pass keeps only removed lines, because its context lines were already done
            // in the '+' pass and would otherwise get spans twice.
            if (start < end && (side == '+' || lines[line].startsWith(side))) {
              // Maps a code offset to a diff offset. For example, a diff line at 20 whose code
              // starts at 12 puts code offset 14 at 20 + 1 - 12 + 14 = 23, just after the prefix.
              val shift = lineStarts[line] + 1 - codeStarts[index]
              tokens += SemanticTokenInfo(start + shift, end + shift, key)
            }
          }
        }
        lexer.advance()
      }
    }
    return tokens
  }
}

/**
 * Turns a unified diff into the text that a diff block shows: each hunk header becomes a
 * [HIDDEN_LINES_PLACEHOLDER] line, added and removed lines get the colour scheme's diff backgrounds,
 * and [baseHighlighter] colours the code.
 */
class DiffCodeHighlighter(private val baseHighlighter: SemanticDiffHighlighter) {
  /** [diff] laid out with its diff backgrounds only, at once, before its code is coloured. */
  fun buildDiffStructure(diff: AnnotatedString, scheme: EditorColorsScheme): AnnotatedString = build(diff.text, scheme, emptyList())

  /** [code] laid out, with its code coloured when [language] is "diff". */
  fun highlight(code: String, language: String): Flow<AnnotatedString> =
    flow {
      val scheme = EditorColorsManager.getInstance().globalScheme
      // Only code marked "diff" is lexed; other code keeps just its line backgrounds. flowOn runs
      // this build on the default dispatcher.
      emit(build(code, scheme, if (language == "diff") baseHighlighter.tokens(code) else emptyList()))
    }.flowOn(Dispatchers.Default)

  private fun build(diff: String, scheme: EditorColorsScheme, tokens: List<SemanticTokenInfo>): AnnotatedString = buildAnnotatedString {
    // The same translucent backgrounds that the diff block draws its lines in, so that it knows them.
    fun background(key: String) =
      scheme.getAttributes(TextAttributesKey.createTextAttributesKey(key))?.backgroundColor.toComposeColorOrUnspecified().let { if (it != Color.Unspecified) it.copy(alpha = 0.4f) else it }
    val added = background("DIFF_INSERTED")
    val removed = background("DIFF_CONFLICT")
    // Tokens are grouped by the '\n' just before their start, so a token on the first line gets
    // key -1. byLine[offset - 1] finds a line's tokens by its start offset in the diff.
    val byLine = tokens.groupBy { token -> diff.lastIndexOf('\n', token.start - 1) }
    var offset = 0
    val lines = diff.split('\n')
    for ((index, line) in lines.withIndex()) {
      // Header lines are not appended, so the built text drifts from the diff's offsets. That is
      // why positions are taken from length, and offset is tracked separately.
      if (line.startsWith("@@")) {
        append(HIDDEN_LINES_PLACEHOLDER)
      } else {
        val start = length
        append(line)
        for (token in byLine[offset - 1].orEmpty()) {
          val attributes = scheme.getAttributes(token.key) ?: continue
          val style =
            SpanStyle(
              color = attributes.foregroundColor.toComposeColorOrUnspecified(),
              fontWeight = if (attributes.fontType and Font.BOLD != 0) FontWeight.Bold else null,
              fontStyle = if (attributes.fontType and Font.ITALIC != 0) FontStyle.Italic else null,
            )
          // Token offsets are in diff coordinates. Subtracting the line's diff start and adding
          // its start in the built text moves them into place.
          addStyle(style, start + token.start - offset, start + token.end - offset)
        }
        val lineBackground = if (line.startsWith('+')) added else if (line.startsWith('-')) removed else Color.Unspecified
        // An empty line gets no background, since a zero-length span shows nothing.
        if (lineBackground != Color.Unspecified && line.isNotEmpty()) addStyle(SpanStyle(background = lineBackground), start, start + line.length)
      }
      // Line breaks go only between lines, so a diff without a final '\n' gains none.
      if (index < lines.lastIndex) append('\n')
      offset += line.length + 1
    }
  }
}

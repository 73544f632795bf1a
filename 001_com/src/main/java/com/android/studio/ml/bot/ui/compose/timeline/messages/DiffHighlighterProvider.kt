package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * A [HighlighterProvider] for code blocks tagged with the `diff` language.
 *
 * It provides basic diff syntax highlighting, showing added and removed lines with diff colors.
 * It supports:
 * - Added/Inserted lines (starting with `+`, but not `+++`)
 * - Removed/Deleted lines (starting with `-`, but not `---`)
 */
class DiffHighlighterProvider : HighlighterProvider {
  override val languageId: String = "diff"

  override fun getHighlightedTokens(
    project: Project,
    scope: CoroutineScope,
    code: String,
  ): Flow<List<SemanticTokenInfo>> = flowOf(getTokens(code))

  override suspend fun collectTokenInfo(
    project: Project,
    virtualFile: VirtualFile?,
    text: String,
    colorScheme: EditorColorsScheme,
  ): List<SemanticTokenInfo> = getTokens(text)

  private fun getTokens(code: String): List<SemanticTokenInfo> {
    val addedKey = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")
    val removedKey = TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")
    val tokens = mutableListOf<SemanticTokenInfo>()

    var offset = 0
    val length = code.length

    while (offset < length) {
      val nlIndex = code.indexOf('\n', offset)
      val lineEnd =
        when {
          nlIndex != -1 -> nlIndex + 1 // Include newline
          else -> length // Last line
        }
      val actualLineEnd =
        when {
          // The nlIndex > offset check stops an empty line from reading before its own start. A
          // trailing \r is left out of the token range.
          nlIndex != -1 && nlIndex > offset && code[nlIndex - 1] == '\r' -> nlIndex - 1 // Exclude carriage return
          nlIndex != -1 -> nlIndex
          // Last line
          code[length - 1] == '\r' -> length - 1 // Exclude carriage return
          else -> length
        }

      val line = code.substring(offset, actualLineEnd)
      // "+++" and "---" are unified-diff file headers, not changed lines.
      if (line.startsWith("+") && !line.startsWith("+++")) {
        // Offsets are absolute positions in code.
        tokens.add(SemanticTokenInfo(offset, actualLineEnd, addedKey))
      } else if (line.startsWith("-") && !line.startsWith("---")) {
        tokens.add(SemanticTokenInfo(offset, actualLineEnd, removedKey))
      }

      // lineEnd is past the newline, so the loop always advances and stops at length.
      offset = lineEnd
    }

    return tokens
  }
}

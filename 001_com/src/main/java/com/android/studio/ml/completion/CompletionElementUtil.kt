package com.android.studio.ml.completion

import com.android.studio.ml.SmlCodeCompletionRequest
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionColorTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.psi.PsiFile
import java.awt.Color
import java.awt.Font

/**
 * Creates a list of [InlineCompletionElement] based on the current content of the String
 * object, preserving syntax highlighting information and marking the highlighted elements
 * with italic font.
 *
 * @param smlCompletionRequest Completion request contains prefix and suffix.
 * @param psiFile Current file
 * @return The list of inline elements.
 */
fun String.toInlineCompletionElements(
  smlCompletionRequest: SmlCodeCompletionRequest,
  psiFile: PsiFile,
): List<InlineCompletionElement> {
  // Falls back to one element with the default inline color, so a failed highlighting pass still
  // shows the whole suggestion as plain ghost text.
  return toInlineCompletionElementsWithHighlighting(smlCompletionRequest, psiFile)
    ?: listOf(InlineCompletionColorTextElement(this, InlineCompletionFontUtils::color))
}

/**
 * Try to reconstruct the suggestion highlighting by [psiFile] highlighting
 * at the current caret offset.
 *
 * Returns null if the attempt was not successful.
 */
private fun String.toInlineCompletionElementsWithHighlighting(
  smlCompletionRequest: SmlCodeCompletionRequest,
  psiFile: PsiFile,
): List<InlineCompletionElement>? {
  val suggestion = this
  // Creating the highlighter reads project and file type state, so it runs under a read action;
  // the later text and iteration work only on this private highlighter.
  val editorHighlighter = runReadAction {
    EditorHighlighterFactory.getInstance().createEditorHighlighter(psiFile.project, psiFile.fileType)
  }
  // Highlighting the suggestion inside its prefix and suffix lets tokens that begin in the prefix,
  // such as an open string or comment, color the suggestion the way the editor would.
  editorHighlighter.setText(smlCompletionRequest.prefix + suggestion + smlCompletionRequest.suffix)

  val beginSuggestionOffset = smlCompletionRequest.prefix.length
  val lastSuggestionOffset = smlCompletionRequest.prefix.length + suggestion.length

  // Start at the caret offset: from the left to the right.
  val iter = editorHighlighter.createIterator(smlCompletionRequest.prefix.length)

  var lastOffset = 0

  // Collect partial elements.
  val result = mutableListOf<InlineCompletionElement>()

  // Tokens that start at or after the end of the suggestion belong to the suffix and are skipped,
  // so an empty suggestion yields an empty list.
  while (!iter.atEnd() && iter.start < lastSuggestionOffset) {
    // A token straddling the caret is clipped to the suggestion: a token covering offsets 8 to 14
    // with a 10-character prefix gives fragment 0 to 4.
    val tokenStart = (iter.start - beginSuggestionOffset).coerceAtLeast(0)
    val tokenEnd = (iter.end - beginSuggestionOffset).coerceAtMost(suggestion.length)

    // Each fragment must start where the previous one ended, so the fragments joined always equal
    // the suggestion; any gap abandons highlighting and triggers the plain fallback.
    if (lastOffset != tokenStart) {
      logger<List<*>>().warn("Found missing range in highlighting.")
      // Should never happen, but in that case, we give up highlighting.
      return null
    } else {
      lastOffset = tokenEnd
    }

    val highlightedTextAttr = iter.textAttributes
    val fragment = suggestion.substring(tokenStart, tokenEnd)

    result.add(InlineCompletionTextElement(fragment) { editor ->
      val fgColor = highlightedTextAttr.foregroundColor?.let {
        Color(it.red, it.green, it.blue, 128) // Semi-transparent
      } ?: InlineCompletionFontUtils.color(editor)

      // Works on a clone because the attributes come from the shared color scheme and changing
      // them in place would restyle real code.
      highlightedTextAttr.clone().apply {
        fontType = Font.ITALIC
        foregroundColor = fgColor
      }
    })
    iter.advance()
  }

  return result
}

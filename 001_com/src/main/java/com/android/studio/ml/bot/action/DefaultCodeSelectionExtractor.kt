/*
 * Fallback extractor for plain text that delegates to CodeSelectionUtils for both the selected
 * code and the PSI element under the caret.
 */
package com.android.studio.ml.bot.action

import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

/** Default implementation for extracting info from the document when there's no other options. */
class DefaultCodeSelectionExtractor : CodeSelectionExtractor {

  override val languages: List<MimeType> = listOf(MimeType.TEXT)

  override fun getApplicableCodeFrom(editor: Editor): String {
    return CodeSelectionUtils.getSelectedTextOrNull(editor).let {
      // With no selection, or only whitespace selected, the whole document text is returned
      // instead.
      if (it.isNullOrBlank()) editor.document.text else it
    }
  }

  override fun extractSurroundingPsiElement(editor: Editor): PsiElement? {
    return CodeSelectionUtils.getCurrentElement(editor)
  }
}

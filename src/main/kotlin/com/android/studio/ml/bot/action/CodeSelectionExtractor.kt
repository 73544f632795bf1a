/*
 * Lets each implementation name the languages it serves. From an editor, it then gives the code as
 * text or the PSI element at the caret, which may be null.
 */
package com.android.studio.ml.bot.action

import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

/** Takes the code that an AI action works on from an editor, for files of [languages]. */
interface CodeSelectionExtractor {
  val languages: List<MimeType>

  /** The selected code, or the code the action applies to without a selection. */
  fun getApplicableCodeFrom(editor: Editor): String

  /** The element around the caret. */
  fun extractSurroundingPsiElement(editor: Editor): PsiElement?
}

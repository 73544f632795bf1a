// Stand-in for the IntelliJ Platform's inline completion font helper
// (com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils): the grey of ghost text.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import java.awt.Color

object InlineCompletionFontUtils {
  /**
   * The editor is ignored and the grey is fixed, where the platform takes the colour from the
   * editor's colour scheme.
   */
  fun color(editor: Editor): Color = Color(0x80, 0x80, 0x80)
}

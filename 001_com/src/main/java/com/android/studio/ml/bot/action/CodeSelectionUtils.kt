package com.android.studio.ml.bot.action

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/**
 * Shared utils for extracting code selection information from the editor document.
 */
object CodeSelectionUtils {

  /**
   * Removes the indentation from the given text. When the first line starts without indentation
   * (as a selection often does), the common indent is computed from the remaining lines only.
   */
  fun removeIndentFrom(code: String): String {
    // Example: "foo {\n    a\n      b\n    }" has a common indent of 4 on lines after the first,
    // giving "foo {\na\n  b\n}".
    val lines = code.lines()
    // A single line has no relative indentation to keep, so both ends are trimmed.
    if (lines.size <= 1) return code.trim()

    val firstLine = lines.first()
    // A blank or indented first line takes part in the common indent, so the standard trimIndent
    // applies.
    if (firstLine.isBlank() || firstLine.indentWidth() > 0) {
      return code.trimIndent()
    }

    // Determine the min indent from non-empty lines (ignoring first, as it's not indented)
    val minIndent: Int = lines.drop(1).filterNot(String::isBlank).minOfOrNull { it.indentWidth() } ?: 0

    // No indent to remove, so only the outer whitespace goes.
    if (minIndent == 0) {
      return code.trim()
    }

    val result = StringBuilder()
    result.appendLine(firstLine)

    // Middle lines only; the last line is appended separately so the result has no trailing
    // newline.
    if (lines.size - 1 > 1) {
      lines
        .drop(1)
        .take(lines.size - 2)
        .forEach {
          // drop first indents
          if (!it.isBlank()) result.appendLine(it.drop(minIndent).trimEnd()) else result.appendLine()
        }
    }

    if (lines.isNotEmpty()) {
      val lastLine = lines.last().drop(minIndent).trimEnd()
      result.append(lastLine)
    }

    return result.toString()
  }

  fun String.indentWidth(): Int {
    val firstNonWhitespaceIndex = indexOfFirst { !it.isWhitespace() }
    // An all-whitespace line counts its full length as indent.
    return if (firstNonWhitespaceIndex == -1) length else firstNonWhitespaceIndex
  }

  fun getSelectionRange(editor: Editor): TextRange {
    return if (!editor.selectionModel.hasSelection()) {
      TextRange.EMPTY_RANGE
    } else {
      TextRange(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
    }
  }

  fun getSelectedTextOrNull(editor: Editor): @NlsSafe String? {
    // Any caret counts here, unlike getSelectionRange, which checks only the primary caret.
    if (!editor.selectionModel.hasSelection(/* anyCaret= */ true)) {
      return null
    }

    // For multi-caret selections, trim the text only
    val isMultiCaret = editor.caretModel.caretCount > 1
    return editor.selectionModel.getSelectedText(/* allCarets= */ true)?.let {
      // Text joined from several carets shares no common indent, so it is only trimmed.
      if (isMultiCaret) it.trim() else removeIndentFrom(it)
    }
  }

  /**
   * Gets the PsiElement under the current caret, falling back to its containing file.
   *
   * @return The element under the caret or null if couldn't be determined.
   */
  fun getCurrentElement(editor: Editor): PsiElement? {
    val project = editor.project ?: return null
    val psiFile =
      getEditorFile(editor)?.let { PsiManager.getInstance(project).findFile(it) } ?: return null
    // With no element at the caret offset, the whole file is returned instead.
    return psiFile.findElementAt(editor.caretModel.offset) ?: psiFile
  }

  /** Gets the file that the editor has open. */
  fun getEditorFile(editor: Editor): VirtualFile? {
    return FileDocumentManager.getInstance().getFile(editor.document)
  }
}

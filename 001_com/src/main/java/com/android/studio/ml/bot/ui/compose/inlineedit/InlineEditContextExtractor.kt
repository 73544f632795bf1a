package com.android.studio.ml.bot.ui.compose.inlineedit

import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path

/**
 * Utility object for extracting various types of context information from the IDE editor. This
 * context is used to provide richer information to the Gemini model for inline editing.
 */
object InlineEditContextExtractor {

  data class CodeSelection(
    val selection: String,
    val startLine: Int,
    val endLine: Int,
    val path: String,
    val projectRelativePath: String?,
    val moduleName: String? = null,
  )

  /**
   * Extracts the currently selected code block or the current line if no selection is active. Also
   * gathers path information relative to the project.
   */
  fun selectedCode(project: Project, editor: Editor): CodeSelection? = runReadAction {
    val document = editor.document
    val fileDocumentManager = FileDocumentManager.getInstance()
    /**
     * Documents not backed by a file yield no selection.
     */
    val file = fileDocumentManager.getFile(document) ?: return@runReadAction null

    val projectDir = ProjectUtil.guessProjectDir(project)
    val projectRelativePath =
      if (projectDir != null) {
        // Falls back to the absolute path when the file lies outside the guessed project
        // directory.
        VfsUtilCore.getRelativePath(file, projectDir) ?: file.path
      } else {
        file.path
      }

    /**
     * Line numbers are 0-based document lines. A selection that ends at a line start counts that
     * line as its end line.
     */
    val (code, startLine, endLine) =
      if (editor.selectionModel.hasSelection()) {
        Triple(
          editor.selectionModel.selectedText ?: "",
          document.getLineNumber(editor.selectionModel.selectionStart),
          document.getLineNumber(editor.selectionModel.selectionEnd),
        )
      } else {
        val caret = editor.caretModel.primaryCaret
        val line = document.getLineNumber(caret.offset)
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        // Without a selection, the caret's whole line is used, trimmed of surrounding whitespace.
        Triple(document.getText(TextRange(start, end)).trim(), line, line)
      }

    val module = ModuleUtilCore.findModuleForFile(file, project)
    CodeSelection(
      selection = code,
      startLine = startLine,
      endLine = endLine,
      path = file.path,
      projectRelativePath = projectRelativePath,
      moduleName = module?.name,
    )
  }

  data class FileInfo(val path: Path, val projectRelativePath: String?)

  /** Gets information about the file currently open in the editor. */
  fun currentFile(project: Project): FileInfo? {
    val fileEditorManager = FileEditorManager.getInstance(project)
    val selectedEditor = fileEditorManager.selectedEditor ?: return null
    val file = selectedEditor.file ?: return null
    val nioPath = file.toNioPathOrNull() ?: return null
    val projectRelativePath = file.projectRelativePath(project)
    return FileInfo(nioPath, projectRelativePath)
  }

  /**
   * Extracts up to 1000 lines around the given code selection.
   * Returns the a Triple of the code context text, the 0-based start line, and the 0-based end line
   * of the context. If contextCode is null, the current caret line is used as the center of the
   * context.
   */
  fun surroundingContext(contextCode: CodeSelection?, editor: Editor): Triple<String, Int, Int>? =
    runReadAction {
      val document = editor.document
      val totalLines = document.lineCount
      // An empty document has no line to anchor a window, so there is no context.
      if (totalLines == 0) return@runReadAction null

      // Without a selection, the window centres on the caret's line, treated as a one-line
      // selection.
      val selectionStartLine =
        contextCode?.startLine ?: editor.caretModel.primaryCaret.logicalPosition.line
      val selectionEndLine = contextCode?.endLine ?: selectionStartLine

      val selectionLines = selectionEndLine - selectionStartLine + 1
      // The lines around the selection are split evenly. For example, a 10-line selection leaves
      // 990 lines, or 495 per side. A selection of 1000 lines or more gets 0 per side.
      val remainingLines = maxOf(0, 1000 - selectionLines)
      val linesAroundEachSide = remainingLines / 2

      var contextStartLine = maxOf(0, selectionStartLine - linesAroundEachSide)
      var contextEndLine = minOf(totalLines - 1, selectionEndLine + linesAroundEachSide)

      // If we hit the beginning of a file we can add more lines after it.
      if (contextStartLine == 0) {
        // Near the top of the file, the window is re-anchored to a fixed length of up to 1000
        // lines from line 0, so lines not used above go below. For example, with 300 lines in
        // total, the window is lines 0 to 299.
        contextEndLine = minOf(totalLines - 1, 1000 - 1)
      }

      // If we hit the end of a file we can add more lines before it.
      if (contextEndLine == totalLines - 1) {
        // Near the end of the file, the window is pulled back to end at the last line, so unused
        // lines below go above. The window never starts before line 0.
        contextStartLine = maxOf(0, totalLines - 1000)
      }

      val startOffset = document.getLineStartOffset(contextStartLine)
      val endOffset = document.getLineEndOffset(contextEndLine)
      val text = document.getText(TextRange(startOffset, endOffset))

      return@runReadAction Triple(text, contextStartLine, contextEndLine)
    }
}

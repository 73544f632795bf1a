// Stand-in for the platform's diff viewer (com.intellij.diff.DiffManager, DiffContentFactory): shows
// a request's two texts side by side in a window, the lines the left has and the right lacks
// marked red and those the right adds green.
package com.intellij.diff

import com.android.tools.diff.DiffAlgorithm
import com.android.tools.diff.LineType
import com.android.tools.diff.TextPatch
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextPane
import javax.swing.text.DefaultHighlighter

class DiffContentFactory private constructor() {
  fun create(text: String): DocumentContent = DocumentContent(text)

  companion object {
    private val INSTANCE = DiffContentFactory()

    @JvmStatic fun getInstance(): DiffContentFactory = INSTANCE
  }
}

class DiffManager private constructor() {
  /**
   * The project is ignored, and the window is a plain frame of two read-only text panes with whole
   * lines highlighted, where the platform opens its own diff viewer with editors.
   */
  fun showDiff(project: Project?, request: SimpleDiffRequest) {
    val left = (request.content1 as DocumentContent).text
    val right = (request.content2 as DocumentContent).text
    val chunks = TextPatch.compute(left, right, 0, DiffAlgorithm.LCS).chunks
    // The changed lines of each side, from 0.
    val removed = chunks.flatMap { c -> var line = c.oldStart - 1; c.lines.mapNotNull { l -> if (l.type == LineType.ADDED) null else line++.takeIf { l.type == LineType.REMOVED } } }
    val added = chunks.flatMap { c -> var line = c.newStart - 1; c.lines.mapNotNull { l -> if (l.type == LineType.REMOVED) null else line++.takeIf { l.type == LineType.ADDED } } }
    fun side(title: String?, text: String, lines: List<Int>, color: Color) =
      JPanel(BorderLayout()).apply {
        val pane = JTextPane().apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13); this.text = text; isEditable = false }
        val painter = DefaultHighlighter.DefaultHighlightPainter(color)
        val root = pane.document.defaultRootElement
        for (line in lines) root.getElement(line)?.let { pane.highlighter.addHighlight(it.startOffset, it.endOffset, painter) }
        add(JLabel(title.orEmpty()), BorderLayout.NORTH)
        add(JScrollPane(pane), BorderLayout.CENTER)
      }
    JFrame(request.title).apply {
      contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side(request.title1, left, removed, Color(0xFF, 0xC8, 0xBD)), side(request.title2, right, added, Color(0xBE, 0xE6, 0xBE))).apply { resizeWeight = 0.5 })
      setSize(900, 600)
      setLocationRelativeTo(com.intellij.idea.MainFrame.shown())
      isVisible = true
    }
  }

  companion object {
    private val INSTANCE = DiffManager()

    @JvmStatic fun getInstance(): DiffManager = INSTANCE
  }
}

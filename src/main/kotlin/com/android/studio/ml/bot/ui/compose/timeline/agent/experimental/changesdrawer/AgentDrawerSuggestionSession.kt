/*
 * Diffs a file's text from before an agent's edit against its document now, and puts a control
 * with a highlighter on each changed stretch of lines so that each change can be kept or rejected
 * on its own. AgentDrawerSuggestionSession builds every control once, in its constructor, and
 * keeps them in a state flow in file order. When a control is accepted or rejected, it calls its
 * listener, disposes its highlighter and reports back. The session then drops it, moves the
 * selection and calls onChange. The file's other functions revert a change, find changed words and
 * draw a button that shows its shortcut.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.tools.diff.DiffAlgorithm
import com.android.tools.diff.LineType
import com.android.tools.diff.TextPatch
import com.intellij.diff.fragments.DiffFragment
import com.intellij.diff.fragments.DiffFragmentImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JButton
import javax.swing.JComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** A file to review: the file and its text before the changes under review. */
interface FileToReview {
  val virtualFile: VirtualFile
}

/**
 * One change of an agent in a file under review: the lines it put in the editor, highlighted, to keep
 * or to reject; [Listener] acts on either.
 */
class AgentDrawerSuggestionControl internal constructor(
  val chunk: AnchoredDiffChunk,
  internal val highlighter: InsertedLineHighlighter,
  private val listener: Listener,
  private val onResolved: (AgentDrawerSuggestionControl) -> Unit,
) {
  /**
   * Called by accept and reject before the control disposes its highlighter and reports itself
   * resolved; onAccept does nothing unless overridden.
   */
  interface Listener {
    fun onReject()

    fun onAccept() {}
  }

  /** Keeps the change. */
  fun accept() {
    listener.onAccept()
    resolve()
  }

  /** Rejects the change. */
  fun reject() {
    listener.onReject()
    resolve()
  }

  /**
   * Shared end of accept and reject: the highlighter goes first, then the owner removes this
   * control from its list through onResolved.
   */
  private fun resolve() {
    Disposer.dispose(highlighter)
    onResolved(this)
  }

  companion object {
    /** The colours of an agent's new text in the editor: those of a diff's inserted lines unless a scheme sets its own. */
    val newTextAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("AGENT_CHANGE_NEW_TEXT", TextAttributesKey.createTextAttributesKey("DIFF_INSERTED"))
  }
}

/**
 * The review of an agent's changes of [file] in [editor]: a control on each changed stretch of lines
 * (from [ModifiedFile.originalContents] to the document's text), the one selected, and stepping from
 * one to the next. [onChange] hears of each change kept or rejected.
 */
class AgentDrawerSuggestionSession(
  private val project: Project,
  private val editor: Editor,
  file: ModifiedFile,
  private val onChange: (AgentDrawerSuggestionSession) -> Unit,
) : Disposable {
  val document: Document = editor.document
  /**
   * Backing flows; only this class writes them, and the public flows below are read-only views of
   * them.
   */
  private val _controls = MutableStateFlow<List<AgentDrawerSuggestionControl>>(emptyList())
  private val _selectedControl = MutableStateFlow<AgentDrawerSuggestionControl?>(null)

  /** The changes not yet kept or rejected, in the order of the file. */
  val controls: StateFlow<List<AgentDrawerSuggestionControl>> = _controls.asStateFlow()

  /** The change the caret was last moved to. */
  val selectedControl: StateFlow<AgentDrawerSuggestionControl?> = _selectedControl.asStateFlow()

  /**
   * Runs once, so later edits to the document do not add controls; each range marker then follows
   * its text as the document changes.
   */
  init {
    val original = file.originalContents
    val current = document.text
    _controls.value =
      TextPatch.compute(original, current, 0, DiffAlgorithm.LCS).chunks.map { chunk ->
        // The chunk's lines, whole with their line breaks: the new ones in the document, the old ones it replaced.
        val start = lineStart(current, chunk.newStart - 1)
        val end = lineStart(current, chunk.newStart - 1 + chunk.lines.count { it.type != LineType.REMOVED })
        val oldStart = lineStart(original, chunk.oldStart - 1)
        // The same count on the old side skips added lines: the old text runs from line oldStart -
        // 1 up to the start of the line after its last removed or context line.
        val oldText = original.substring(oldStart, lineStart(original, chunk.oldStart - 1 + chunk.lines.count { it.type != LineType.ADDED }))
        val range = document.createRangeMarker(start, end)
        val anchored = AnchoredDiffChunk(range, oldText)
        // The highlighter and the listener share the range and old text of this chunk, and
        // ::onResolved gives the control a way back to this session.
        AgentDrawerSuggestionControl(anchored, InsertedLineHighlighter(editor, range, oldText), RevertingSuggestionSessionListener(anchored, project, document), ::onResolved)
      }
    // Selecting the first change also moves the caret to it and scrolls it to the middle of the
    // editor; with no changes, nothing is selected.
    _controls.value.firstOrNull()?.let(::select)
  }

  private fun onResolved(control: AgentDrawerSuggestionControl) {
    _controls.update { it - control }
    // The selection moves to the next change at or after the resolved one's start, else to the
    // last one left. For example, with changes at offsets 10, 40 and 80, resolving the one at 40
    // selects 80, and resolving the one at 80 selects 40. An empty list leaves null.
    if (_selectedControl.value === control) _selectedControl.value = _controls.value.firstOrNull { it.chunk.range.startOffset >= control.chunk.range.startOffset } ?: _controls.value.lastOrNull()
    onChange(this)
  }

  fun gotoNextDiff() = step(1)

  fun gotoPrevDiff() = step(-1)

  /** Selects the change [by] places after the selected one, going round at the ends. */
  private fun step(by: Int) {
    val all = _controls.value
    if (all.isEmpty()) return
    val index = all.indexOf(_selectedControl.value)
    // floorMod keeps the index in 0 until size: with three changes, stepping back from index 0
    // gives floorMod(-1, 3) = 2, and stepping on from 2 gives 0.
    select(all[Math.floorMod(index + by, all.size)])
  }

  private fun select(control: AgentDrawerSuggestionControl) {
    _selectedControl.value = control
    editor.caretModel.moveToOffset(control.chunk.range.startOffset)
    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
  }

  /**
   * Disposes the highlighters of the changes still open; the resolved ones already disposed
   * theirs. Both flows are then emptied for their collectors.
   */
  override fun dispose() {
    _controls.value.forEach { Disposer.dispose(it.highlighter) }
    _controls.value = emptyList()
    _selectedControl.value = null
  }

  /** Where line [line] (from 0) of [text] starts; the text's end for a line past its last. */
  private fun lineStart(text: String, line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset).takeIf { it >= 0 }?.plus(1) ?: return text.length }
    return offset
  }
}

/** Puts [chunk]'s replaced text back in [document] in place of its new text, and saves the document. */
internal fun revertCommittedChange(chunk: AnchoredDiffChunk, document: Document, project: Project) {
  val range = chunk.range
  // A range marker becomes invalid when its text is deleted, and then nothing is written.
  if (!range.isValid) return
  // Running the write as a named command makes it one undoable step; the document is saved inside
  // the same write action.
  CommandProcessor.getInstance().executeCommand(project, {
    runWriteAction {
      document.replaceString(range.startOffset, range.endOffset, chunk.originalText)
      FileDocumentManager.getInstance().saveDocument(document)
    }
  }, "Reject Change", null)
}

/** The changed words of [after] against [before]: runs of words, spaces and other characters that differ. */
internal fun getWordDiffs(before: String, after: String): List<DiffFragment> {
  // Tokens are a run of word characters, a run of whitespace, or a single other character. So
  // "a+=1" splits into a, +, = and 1.
  val word = Regex("""\w+|\s+|[^\w\s]""")
  val a = word.findAll(before).toList()
  val b = word.findAll(after).toList()
  // lcs[i][j] is the length of the longest common subsequence of a from i and b from j, filled
  // from the ends back. The table takes (a.size + 1) × (b.size + 1) ints.
  val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
  for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
    lcs[i][j] = if (a[i].value == b[j].value) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
  }
  val fragments = mutableListOf<DiffFragment>()
  var i = 0
  var j = 0
  while (i < a.size || j < b.size) {
    // Equal tokens at the same step are matched and skipped together, so they yield no fragment.
    if (i < a.size && j < b.size && a[i].value == b[j].value) { i++; j++; continue }
    val (startI, startJ) = i to j
    // Gathers one run of differing tokens. When the table allows, it advances on the after side
    // first, and it stops at the next equal pair or at both ends.
    while ((i < a.size || j < b.size) && !(i < a.size && j < b.size && a[i].value == b[j].value)) {
      if (j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j])) j++ else i++
    }
    // An index past the last token maps to the text's length, so a run reaching the end covers the
    // rest of the text.
    fun offset(tokens: List<MatchResult>, index: Int, text: String) = tokens.getOrNull(index)?.range?.first ?: text.length
    // For example, "a = 1" against "a = 2" differ only in the last token and give the fragment
    // 4..5 in both texts.
    fragments += DiffFragmentImpl(offset(a, startI, before), offset(a, i, before), offset(b, startJ, after), offset(b, j, after))
  }
  return fragments
}

/** A toolbar button for [action] that shows the shortcut of action [shortcut] beside its text, as HTML. */
internal class ActionButtonWithHtmlShortcut(action: AnAction, presentation: Presentation, place: String, shortcut: String) : JButton() {
  init {
    val shortcutText = KeymapUtil.getFirstKeyboardShortcutText(shortcut)
    val label = presentation.text ?: presentation.description.orEmpty()
    // HTML is used only when the action has a keyboard shortcut; the label falls back to the
    // description and then to the empty string.
    text = if (shortcutText.isEmpty()) label else "<html>$label <font color=gray>$shortcutText</font></html>"
    icon = presentation.icon
    toolTipText = presentation.description
    addActionListener {
      // The event has an empty data context. The action is updated first, and it runs only if that
      // update leaves it enabled.
      val e = AnActionEvent.createEvent(action, DataContext.EMPTY_CONTEXT, place)
      action.update(e)
      if (e.presentation.isEnabled) action.actionPerformed(e)
    }
  }
}

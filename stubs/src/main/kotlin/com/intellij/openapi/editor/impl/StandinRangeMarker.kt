// Stand-in for the platform's range markers (com.intellij.openapi.editor.impl.RangeMarkerImpl, which the
// core jar does not let others make): a range of a document that moves with the document's edits. An
// edit before it (or an insertion at its start) shifts it; an edit inside it grows or shrinks it; an
// edit that covers it whole, or a whole new text, makes it invalid.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolderBase

open class StandinRangeMarker(private val document: Document, startOffset: Int, endOffset: Int) : UserDataHolderBase(), RangeMarker {
  private var start = startOffset
  private var end = endOffset
  private var valid = true
  private val listener =
    object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = update(event)
    }

  init {
    document.addDocumentListener(listener)
  }

  private fun update(event: DocumentEvent) {
    if (!valid) return
    val offset = event.offset
    val oldEnd = offset + event.oldLength
    val delta = event.newLength - event.oldLength
    when {
      event.isWholeTextReplaced || (offset < start && oldEnd > end) || (offset <= start && oldEnd >= end && event.oldLength > 0 && end > start) -> valid = false
      oldEnd <= start -> { start += delta; end += delta }
      offset >= end -> {}
      else -> end = maxOf(start, end + delta)
    }
  }

  override fun getDocument(): Document = document

  override fun getStartOffset(): Int = start

  override fun getEndOffset(): Int = end

  override fun isValid(): Boolean = valid

  /**
   * Always false here; the platform's range markers can be made greedy.
   */
  override fun isGreedyToRight(): Boolean = false

  override fun isGreedyToLeft(): Boolean = false

  /**
   * Only sets the flag; the document listener stays attached, and update then returns at once.
   */
  override fun dispose() {
    valid = false
  }
}

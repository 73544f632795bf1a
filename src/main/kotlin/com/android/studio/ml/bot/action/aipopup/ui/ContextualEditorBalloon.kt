/*
 * Shows an undecorated Swing dialog for one query. The factory runs the builder, which must call
 * register before show. show builds the dialog and its key handling afresh each time, and send
 * records history, closes the dialog and passes the query on. Histories are kept per title for as
 * long as the class stays loaded, and every balloon shares them.
 */
package com.android.studio.ml.bot.action.aipopup.ui

import com.intellij.openapi.actionSystem.DataContext
import java.awt.BorderLayout
import java.awt.Component
import java.awt.MouseInfo
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import org.jetbrains.annotations.VisibleForTesting

/**
 * A small balloon by the caret or pointer that asks for one query: a title, and a field (one line unless [multiline])
 * showing the placeholder while empty. Enter sends the query to the registered handler and closes the balloon; Escape or
 * leaving it closes it. With history, Up and Down step through the queries sent before under the same title.
 */
class ContextualEditorBalloon private constructor(private val multiline: Boolean) {
  private class Entry(val title: String, val icon: Icon?, val placeholder: String, val hasHistory: Boolean, val onSend: (String) -> Unit)

  /**
   * Set by register; show fails without it, and send then does nothing.
   */
  private var entry: Entry? = null
  private var dialog: JDialog? = null

  fun register(title: String, icon: Icon? = null, placeholder: String = "", hasHistory: Boolean = false, onSend: (String) -> Unit) {
    entry = Entry(title, icon, placeholder, hasHistory, onSend)
  }

  /** Shows the balloon near the component of [dataContext], or at the pointer. */
  fun show(dataContext: DataContext) {
    val entry = checkNotNull(entry) { "No query was registered" }
    val history = histories.getOrPut(entry.title) { mutableListOf() }
    // Starts one past the newest query, so Up shows the newest first: with history [a, b], Up
    // gives b, Up again gives a, Down gives b, and Down once more empties the field.
    var historyIndex = history.size
    // The placeholder shows as a tooltip and as the greyed label below the field, never inside it.
    val field = JTextArea(if (multiline) 3 else 1, 40).apply { lineWrap = multiline; toolTipText = entry.placeholder }
    val hint = JLabel(entry.placeholder).apply { isEnabled = false }
    // Takes the component from the data context by its key string and makes its window the
    // dialog's owner; without one, the dialog has no owner.
    val owner = (dataContext.getData("contextComponent") as? Component)?.let { SwingUtilities.getWindowAncestor(it) }
    val window = JDialog(owner).apply {
      isUndecorated = true
      contentPane = JPanel(BorderLayout(4, 4)).apply {
        border = BorderFactory.createEmptyBorder(6, 8, 6, 8)
        add(JLabel(entry.title, entry.icon, JLabel.LEADING), BorderLayout.NORTH)
        add(field, BorderLayout.CENTER)
        add(hint, BorderLayout.SOUTH)
      }
      pack()
      // Placed at the pointer, else at the owner window's top-left corner, else left where pack
      // put it.
      location = MouseInfo.getPointerInfo()?.location ?: owner?.location ?: location
      addWindowListener(object : WindowAdapter() {
        // Clicking elsewhere deactivates the dialog, which closes it and drops the query.
        override fun windowDeactivated(e: WindowEvent) = dispose()
      })
    }
    field.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        when {
          e.keyCode == KeyEvent.VK_ESCAPE -> window.dispose()
          // Consuming Enter keeps the newline out of the text area; Shift+Enter is left to the
          // text area.
          e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown -> { e.consume(); send(field.text) }
          entry.hasHistory && e.keyCode == KeyEvent.VK_UP && historyIndex > 0 -> field.text = history[--historyIndex]
          entry.hasHistory && e.keyCode == KeyEvent.VK_DOWN && historyIndex < history.size -> field.text = history.getOrElse(++historyIndex) { "" }
        }
      }
    })
    dialog = window
    lastShown = this
    window.isVisible = true
  }

  /** Sends [query] as if typed and entered: a blank query is ignored. */
  @VisibleForTesting
  fun send(query: String) {
    val entry = entry ?: return
    // A blank query keeps the dialog open and adds no history.
    if (query.isBlank()) return
    // History stores the query untrimmed while onSend gets it trimmed; a repeated query is
    // appended again.
    if (entry.hasHistory) histories.getOrPut(entry.title) { mutableListOf() } += query
    dialog?.dispose()
    entry.onSend(query.trim())
  }

  companion object {
    private val histories = mutableMapOf<String, MutableList<String>>()

    /** The balloon shown last, for tests. */
    @VisibleForTesting
    var lastShown: ContextualEditorBalloon? = null
      private set

    fun contextualEditorBalloon(multiline: Boolean = false, build: ContextualEditorBalloon.() -> Unit): ContextualEditorBalloon =
      ContextualEditorBalloon(multiline).apply(build)
  }
}

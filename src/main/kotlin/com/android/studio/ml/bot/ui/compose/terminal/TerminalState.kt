/*
 * Keeps a fixed-height text screen with wrapping for a terminal card; it is fed by write and read
 * through screen. Both are synchronized, so a reader on another thread never sees a half-applied
 * write.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import com.intellij.openapi.Disposable

/**
 * The screen of a terminal card: the lines of output it shows, [initialHeightColumns] rows of up to
 * [initialWidthColumns] characters (longer lines wrap), the oldest scrolled away.
 */
class TerminalState(
  val initialWidthColumns: Int,
  val initialHeightColumns: Int,
  val usePartialResize: Boolean,
) : Disposable {
  /**
   * Completed rows, oldest first; current is the row being written and is kept apart from rows.
   */
  private val rows = ArrayDeque<String>()
  private var current = StringBuilder()

  @Volatile var isDisposed: Boolean = false
    private set

  /** Writes [text] to the screen, as a terminal prints it. */
  @Synchronized
  fun write(text: String) {
    for (c in text) {
      when (c) {
        '\n' -> newLine()
        '\r' -> current.setLength(0)
        else -> {
          // A full row wraps before the next character is added: with width 4, "abcdef" leaves
          // "abcd" in rows and "ef" being written.
          if (current.length == initialWidthColumns) newLine()
          current.append(c)
        }
      }
    }
  }

  /** The rows on the screen, with the one being written last. */
  @Synchronized fun screen(): List<String> = (rows + current.toString()).takeLast(initialHeightColumns)

  private fun newLine() {
    rows.addLast(current.toString())
    current = StringBuilder()
    // At most height minus one completed rows are kept, which leaves the last screen row for the
    // current one.
    while (rows.size >= initialHeightColumns) rows.removeFirst()
  }

  override fun dispose() {
    isDisposed = true
  }
}

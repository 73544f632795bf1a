// Stand-in for the IntelliJ Platform's line diff (com.intellij.util.diff.Diff), which the core's
// document events name (left out of the core jar): the changed lines between two texts, as the one
// block between their common first and last lines, and where a line of the old text went.
package com.intellij.util.diff

object Diff {
  /** A block of [deleted] lines at [line0] of the old text replaced by [inserted] lines at [line1] of the new one; [link] is the next block. */
  class Change(@JvmField val line0: Int, @JvmField val line1: Int, @JvmField val deleted: Int, @JvmField val inserted: Int, @JvmField var link: Change?)

  @JvmStatic
  fun splitLines(text: CharSequence): Array<String> = text.split('\n').toTypedArray()

  /** The changes that turn [before] into [after], or null if they are equal. */
  @JvmStatic
  @Throws(FilesTooBigForDiffException::class)
  fun buildChanges(before: Array<out Any?>, after: Array<out Any?>): Change? {
    /**
     * At most one block comes back, from the first to the last differing line, where the
     * platform's diff gives the smallest changed blocks; this never throws
     * FilesTooBigForDiffException.
     */
    var start = 0
    while (start < before.size && start < after.size && before[start] == after[start]) start++
    var end = 0
    while (end < before.size - start && end < after.size - start && before[before.size - 1 - end] == after[after.size - 1 - end]) end++
    val deleted = before.size - start - end
    val inserted = after.size - start - end
    return if (deleted == 0 && inserted == 0) null else Change(start, start, deleted, inserted, null)
  }

  /** The line of the new text that [line] of the old one became, or -1 if it was changed. */
  @JvmStatic
  fun translateLine(change: Change?, line: Int): Int {
    var shift = 0
    var block = change
    while (block != null && block.line0 <= line) {
      if (line < block.line0 + block.deleted) return -1
      shift += block.inserted - block.deleted
      block = block.link
    }
    return line + shift
  }
}

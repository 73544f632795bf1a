package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.tools.idea.studiobot.DiffLineNumber

/**
 * Layout constants for diff line number gutter formatting.
 *
 * Pre-computes column widths and column presence so the formatting logic can be shared between
 * different diff views.
 *
 * @param hasOld whether any line in the diff has an old line number
 * @param hasNew whether any line in the diff has a new line number
 * @param maxOldDigits number of digits the highest old line number needs (for padding)
 * @param maxNewDigits number of digits the highest new line number needs (for padding)
 */
data class DiffGutterLayout(
  val hasOld: Boolean,
  val hasNew: Boolean,
  val maxOldDigits: Int,
  val maxNewDigits: Int,
) {
  /**
   * Formats the line number gutter for a slice of line numbers according to this layout.
   */
  fun format(lineNumbers: List<DiffLineNumber>): String {
    // Empty output when there is nothing to show.
    if (lineNumbers.isEmpty() || (!hasOld && !hasNew)) return ""
    val emptyOld = " ".repeat(maxOldDigits)
    val emptyNew = " ".repeat(maxNewDigits)
    return lineNumbers.joinToString("\n") { lineNum ->
      if (hasOld && hasNew) {
        // An absent number becomes blanks of the column width so both columns stay aligned, e.g.
        // width 3 turns 7 into "  7".
        val l = lineNum.oldLineNumber?.toString()?.padStart(maxOldDigits, ' ') ?: emptyOld
        val n = lineNum.newLineNumber?.toString()?.padStart(maxNewDigits, ' ') ?: emptyNew
        "$l  $n"
      } else if (hasNew) {
        lineNum.newLineNumber?.toString()?.padStart(maxNewDigits, ' ') ?: emptyNew
      } else {
        lineNum.oldLineNumber?.toString()?.padStart(maxOldDigits, ' ') ?: emptyOld
      }
    }
  }

  companion object {
    /**
     * Creates a [DiffGutterLayout] from the full set of line numbers.
     */
    fun from(allLineNumbers: List<DiffLineNumber>): DiffGutterLayout? {
      // No layout when there are no lines or no line numbers at all, so callers can skip the
      // gutter.
      if (allLineNumbers.isEmpty()) return null

      val hasOld = allLineNumbers.any { it.oldLineNumber != null }
      val hasNew = allLineNumbers.any { it.newLineNumber != null }
      if (!hasOld && !hasNew) return null

      // A missing number counts as 0. The width is the digit count of the largest number, e.g. a
      // max of 120 gives 3, and a max of 0 gives width 0.
      val maxOld = allLineNumbers.maxOfOrNull { it.oldLineNumber ?: 0 } ?: 0
      val maxOldDigits = if (maxOld > 0) maxOld.toString().length else 0
      val maxNew = allLineNumbers.maxOfOrNull { it.newLineNumber ?: 0 } ?: 0
      val maxNewDigits = if (maxNew > 0) maxNew.toString().length else 0

      return DiffGutterLayout(
        hasOld = hasOld,
        hasNew = hasNew,
        maxOldDigits = maxOldDigits,
        maxNewDigits = maxNewDigits,
      )
    }
  }
}

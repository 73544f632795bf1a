// Stand-in for the platform's line offsets of a text (com.intellij.diff.tools.util.text): where each
// line of a text starts and ends (before its line break), and which line an offset is on.
package com.intellij.diff.tools.util.text

interface LineOffsets {
  val lineCount: Int
  val textLength: Int

  fun getLineStart(line: Int): Int

  fun getLineEnd(line: Int): Int

  fun getLineNumber(offset: Int): Int
}

object LineOffsetsUtil {
  /** The offsets of [text]'s lines, split at "\n"; an empty text has one empty line. */
  @JvmStatic
  fun create(text: CharSequence): LineOffsets {
    val ends = ArrayList<Int>()
    for (i in text.indices) if (text[i] == '\n') ends += i
    ends += text.length
    return object : LineOffsets {
      override val lineCount: Int = ends.size
      override val textLength: Int = text.length

      override fun getLineStart(line: Int): Int = if (line == 0) 0 else ends[line - 1] + 1

      override fun getLineEnd(line: Int): Int = ends[line]

      override fun getLineNumber(offset: Int): Int = ends.binarySearch(offset).let { if (it >= 0) it else -it - 1 }
    }
  }
}

// Stand-in for the Android tools' text diff library (com.android.tools.diff): a line diff of two
// texts by their longest common subsequence, in chunks with a window of context lines, and its
// unified form.
package com.android.tools.diff

enum class LineType {
  ADDED,
  REMOVED,
  CONTEXT,
}

enum class DiffAlgorithm {
  LCS,
}

/** How a line ended in its file. */
enum class LineSeparator {
  LF,
  CRLF,
  CR,
  NONE,
}

data class DiffLine(val type: LineType, val text: String, val separator: LineSeparator = LineSeparator.LF)

/** The lines of one hunk: [oldLength] lines from line [oldStart] (1-based) became [newLength] from [newStart]. */
data class DiffChunk(val oldStart: Int, val oldLength: Int, val newStart: Int, val newLength: Int, val lines: List<DiffLine>) {
  /** The new-side line numbers of the added lines; for the old side, of the removed lines. */
  private fun changedLines(side: LineType): List<Int> {
    var line = if (side == LineType.ADDED) newStart else oldStart
    return lines.mapNotNull { l ->
      when (l.type) {
        side -> line++
        LineType.CONTEXT -> null.also { line++ }
        else -> null
      }
    }
  }

  /** The first and last changed line on the new side (the hunk's start when nothing was added), and on the old side. */
  val firstEffectiveLine: Int get() = changedLines(LineType.ADDED).firstOrNull() ?: newStart
  val lastEffectiveLine: Int get() = changedLines(LineType.ADDED).lastOrNull() ?: newStart
  val firstEffectiveLineOld: Int get() = changedLines(LineType.REMOVED).firstOrNull() ?: oldStart
  val lastEffectiveLineOld: Int get() = changedLines(LineType.REMOVED).lastOrNull() ?: oldStart

  /** The hunk in unified diff form: its header, then each line after its `+`, `-` or ` `. */
  fun toUnifiedString(): String = buildString {
    append("@@ -$oldStart,$oldLength +$newStart,$newLength @@\n")
    for (line in lines) {
      append(
        when (line.type) {
          LineType.ADDED -> '+'
          LineType.REMOVED -> '-'
          LineType.CONTEXT -> ' '
        }
      )
      append(line.text).append('\n')
    }
  }

  companion object {
    private val header = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@""")

    /** The hunks of the unified diff [text]; lines before the first hunk header are skipped. */
    @JvmStatic
    fun parse(text: String): List<DiffChunk> {
      val chunks = mutableListOf<DiffChunk>()
      var start: MatchResult? = null
      val lines = mutableListOf<DiffLine>()
      fun flush() {
        val h = start ?: return
        val (oldStart, oldLength, newStart, newLength) = h.destructured
        chunks += DiffChunk(oldStart.toInt(), oldLength.ifEmpty { "1" }.toInt(), newStart.toInt(), newLength.ifEmpty { "1" }.toInt(), lines.toList())
        lines.clear()
      }
      for (line in text.lines()) {
        val match = header.find(line)
        when {
          match != null -> { flush(); start = match }
          start == null || line.startsWith("\\") -> {}
          line.startsWith("+") -> lines += DiffLine(LineType.ADDED, line.substring(1))
          line.startsWith("-") -> lines += DiffLine(LineType.REMOVED, line.substring(1))
          line.startsWith(" ") -> lines += DiffLine(LineType.CONTEXT, line.substring(1))
        }
      }
      flush()
      return chunks
    }
  }
}

class TextPatch private constructor(val chunks: List<DiffChunk>) {
  fun toUnifiedString(): String =
    chunks.joinToString("") { it.toUnifiedString() }

  companion object {
    @JvmStatic
    fun compute(before: String, after: String, windowSize: Int, algorithm: DiffAlgorithm): TextPatch {
      val old = if (before.isEmpty()) emptyList() else before.removeSuffix("\n").split("\n")
      val new = if (after.isEmpty()) emptyList() else after.removeSuffix("\n").split("\n")
      // lcs[i][j]: the length of the longest common subsequence of old[i..] and new[j..].
      val lcs = Array(old.size + 1) { IntArray(new.size + 1) }
      for (i in old.indices.reversed()) for (j in new.indices.reversed()) {
        lcs[i][j] = if (old[i] == new[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
      }
      // Each line of the edit script with its old and new line index.
      val script = mutableListOf<Triple<DiffLine, Int, Int>>()
      var i = 0
      var j = 0
      while (i < old.size || j < new.size) {
        when {
          i < old.size && j < new.size && old[i] == new[j] -> script += Triple(DiffLine(LineType.CONTEXT, old[i]), i++, j++)
          // A replaced line's removal comes before the added line that replaces it.
          i < old.size && (j == new.size || lcs[i + 1][j] >= lcs[i][j + 1]) -> script += Triple(DiffLine(LineType.REMOVED, old[i]), i++, j)
          else -> script += Triple(DiffLine(LineType.ADDED, new[j]), i, j++)
        }
      }
      val chunks = mutableListOf<DiffChunk>()
      var k = 0
      var previousStop = 0
      while (k < script.size) {
        if (script[k].first.type == LineType.CONTEXT) { k++; continue }
        val start = maxOf(previousStop, k - windowSize)
        var end = k
        // A chunk goes on while the next change is within two windows of context.
        while (end < script.size) {
          var next = end
          while (next < script.size && script[next].first.type != LineType.CONTEXT) next++
          var gap = next
          while (gap < script.size && script[gap].first.type == LineType.CONTEXT) gap++
          end = next
          if (gap < script.size && gap - next <= 2 * windowSize) end = gap else break
        }
        val stop = minOf(script.size, end + windowSize)
        val lines = script.subList(start, stop)
        val oldLength = lines.count { it.first.type != LineType.ADDED }
        val newLength = lines.count { it.first.type != LineType.REMOVED }
        chunks += DiffChunk(lines.first().second + 1, oldLength, lines.first().third + 1, newLength, lines.map { it.first })
        k = stop
        previousStop = stop
      }
      return TextPatch(chunks)
    }
  }
}

/*
 * Produces unified diff text and, from the diff's lines, the start offset of its first change.
 */
package com.android.studio.ml.bot.agents.tools

import com.android.tools.idea.studiobot.getDiffInfo

/** The unified diff from [fromFileContent] to [toFileContent], empty when they are equal. */
fun computeUnifiedDiff(fromFileContent: String, toFileContent: String): String =
  getDiffInfo(fromFileContent, toFileContent).diffString.orEmpty()

/**
 * How far the first changed line of a unified diff lies before the first visible text of the change:
 * the blank lines that its first change adds before any other line, counted back.
 */
fun getStartLineDelta(diffLines: List<String>): Int {
  val changes = diffLines.dropWhile { !it.startsWith("@@") }.drop(1).dropWhile { it.startsWith(" ") }
  // For example, after the @@ header, the lines " a", "+", "+  ", "+b" give -2: leading context is
  // skipped, then the blank added lines are counted.
  return -changes.takeWhile { it.startsWith("+") && it.substring(1).isBlank() }.size
}

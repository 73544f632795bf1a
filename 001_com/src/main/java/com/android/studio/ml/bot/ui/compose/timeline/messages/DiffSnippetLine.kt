package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Offsets of one line and of its code part within the snippet text. */
internal data class DiffSnippetLine(val lineStart: Int, val codeStart: Int, val codeEnd: Int) {
  /**
   * Returns the line's text from codeStart up to codeEnd, excluding codeEnd. Both offsets must lie
   * within snippetText, or subSequence throws.
   */
  fun codeText(snippetText: CharSequence): String =
    snippetText.subSequence(codeStart, codeEnd).toString()
}

// Stand-in for Jewel's code highlighter hook (org.jetbrains.jewel.foundation.code.highlighting):
// turns code into styled text; without a provided highlighter the code stays plain.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface CodeHighlighter {
  fun highlight(code: String, language: String): Flow<AnnotatedString>
}

/** Leaves code as it is. */
object NoOpCodeHighlighter : CodeHighlighter {
  override fun highlight(code: String, language: String): Flow<AnnotatedString> = flowOf(AnnotatedString(code))
}

val LocalCodeHighlighter = staticCompositionLocalOf<CodeHighlighter> { NoOpCodeHighlighter }

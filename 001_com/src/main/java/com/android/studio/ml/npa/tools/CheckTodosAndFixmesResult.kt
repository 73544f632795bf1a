/*
 * Holds the serializable matches for one path and renders them as indented text, one line per
 * match.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchToolResult
import kotlinx.serialization.Serializable

@Serializable
data class CheckTodosAndFixmesResult(
  override var path: String,
  override val results: List<ResultInPath>,
  override val lineCount: String? = null
) : SearchToolResult<CheckTodosAndFixmesResult.ResultInPath> {

  @Serializable
  data class ResultInPath(
    val text: String?,
    val line: Int = -1
  )

  override fun formatAllResults(indentation: String): String {
    val resultString = StringBuilder()
    for (r in results) {
      val text = if (r.line != -1) {
        "line ${r.line}: ${r.text}"
      } else {
        r.text ?: ""
      }
      resultString.appendLine(text.trim().prependIndent(indentation))
    }
    return resultString.toString()
  }
}

/*
 * Outcome of resolving one reference: its values, or an error message.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

sealed class ResolveResult {
  data class Success(val resolvedValues: List<ResolvedValue>) : ResolveResult()

  data class Error(val message: String) : ResolveResult()
}

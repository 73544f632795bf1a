/*
 * Serializable record of a chosen symbol name, with optional settings and color strings.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import kotlinx.serialization.Serializable

@Serializable
data class MaterialSymbolSelection(
  val name: String,
  val settings: String? = null,
  val color: String? = null
)

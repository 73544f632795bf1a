/*
 * Serializable record pairing a reference with optional resolved values and error text, both null
 * when omitted.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedReference(
  val reference: String,
  val values: List<ResolvedValue>? = null,
  val error: String? = null,
)

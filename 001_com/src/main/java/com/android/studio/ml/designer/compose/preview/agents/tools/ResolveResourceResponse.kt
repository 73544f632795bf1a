package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/**
 * Response for [ResolveResourceArgs].
 */
@Serializable
data class ResolveResourceResponse(
  val results: List<ResolvedReference>
)

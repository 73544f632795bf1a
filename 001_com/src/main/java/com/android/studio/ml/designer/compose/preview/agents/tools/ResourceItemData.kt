/*
 * Holds a resource path and a nullable library name, serializable under the explicit name
 * "ResourceItemData".
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ResourceItemData")
data class ResourceItemData(
  val path: String,
  val libraryName: String?,
)

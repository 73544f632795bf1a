/*
 * Serializable record linking a source symbol to an Android symbol id, with an optional file
 * location and extra string data.
 */
package com.android.studio.ml.npa.import_.tools

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit SerialName keeps the serialized type name fixed even if this class is renamed or
 * moved.
 */
@Serializable
@SerialName("com.android.studio.ml.npa.import.tools.AssetMapping")
data class AssetMapping(
  val symbol: String,
  val resourceType: AssetType,
  val androidSymbolId: String,
  val sourceFilePath: String? = null,
  val lineNumber: Int? = null,
  val additionalData: Map<String, String> = emptyMap(),
)

/*
 * A plain data holder with value equality. The activities entries nest ActivityMetadata values,
 * while the other collections hold strings.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

data class ModuleMetadata(
  val name: String,
  val themes: List<String>,
  val layoutQualifiers: List<String>,
  val activities: List<ActivityMetadata>,
  val fragments: List<String>,
  val composables: List<String>,
)

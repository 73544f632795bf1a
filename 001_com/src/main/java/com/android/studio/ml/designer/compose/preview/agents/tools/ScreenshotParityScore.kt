package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/**
 * Screenshot parity rating for an image, with status and similarity score.
 */
@Serializable
data class ScreenshotParityScore(
  /**
   * The image file's name
   */
  val filename: String,
  /**
   * Status of the image.
   */
  val status: String,
  /**
   * The similarity score.
   */
  val similarityScore: String,
  /**
   * The similarity score with position shifts disregarded.
   */
  val shiftDisregardedSimilarityScore: String? = null,
  /**
   * Short summary of the discrepancies.
   */
  val discrepancySummary: String? = null,
  /**
   * Position shifts that were detected.
   */
  val detectedShifts: List<RegionShift> = emptyList()
)

/*
 * Carries the outcome of comparing two images as one serializable record: both image sizes, pixel
 * mismatch counts, error metrics, a verdict and optional diff details.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/**
 * When omitted, the shift-compensated similarity takes the plain similarity's value.
 */
@Serializable
data class ComparisonResult(
  val dimensionsMatch: Boolean,
  val image1Width: Int,
  val image1Height: Int,
  val image2Width: Int,
  val image2Height: Int,
  val totalPixelsCompared: Int,
  val mismatchedPixels: Int,
  val mismatchPercentage: Double,
  val similarityPercentage: Double,
  val shiftCompensatedSimilarityPercentage: Double = similarityPercentage,
  val mse: Double,
  val rmse: Double,
  val psnr: Double,
  val diffImagePath: String?,
  val verdict: String,
  val visualDiscrepancies: String? = null,
  val regionShifts: List<RegionShift> = emptyList()
)

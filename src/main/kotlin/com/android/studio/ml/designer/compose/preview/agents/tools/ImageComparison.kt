/*
 * Holds the results of comparing two images and derives a verdict from them: the raw statistics
 * come in, and verdict and discrepancies are computed from them each time they are read.
 * toComparisonResult copies everything, the derived values and an optional diff image path
 * included, into a ComparisonResult for the tool response.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/** How far a region of the second image is moved against the first, in pixels. */
@Serializable
data class RegionShift(val regionName: String, val dx: Int, val dy: Int)

/** The pixel statistics of comparing two images, before a verdict is given. */
data class RawCompareResult(
  val dimensionsMatch: Boolean,
  val w1: Int,
  val h1: Int,
  val w2: Int,
  val h2: Int,
  val totalPixels: Int,
  val mismatchedPixels: Int,
  val mismatchPercentage: Double,
  val similarityPercentage: Double,
  val shiftCompensatedSimilarityPercentage: Double,
  val mse: Double,
  val rmse: Double,
  val psnr: Double,
  val regionShifts: List<RegionShift>,
) {
  /**
   * MATCH when the images agree within [ImageComparisonUtils.MATCH_SIMILARITY_THRESHOLD] and
   * [ImageComparisonUtils.MATCH_PSNR_THRESHOLD]; LAYERED_PARITY when, with moved regions put back,
   * they agree within the layered-parity thresholds; MISMATCH otherwise, or when the sizes differ.
   */
  val verdict: String
    get() =
      when {
        // A size mismatch is checked first, so it gives MISMATCH whatever the scores are.
        !dimensionsMatch -> "MISMATCH"
        // MATCH needs both plain similarity and PSNR at or above their thresholds; failing either
        // falls through to the layered-parity test.
        similarityPercentage >= ImageComparisonUtils.MATCH_SIMILARITY_THRESHOLD && psnr >= ImageComparisonUtils.MATCH_PSNR_THRESHOLD -> "MATCH"
        // LAYERED_PARITY judges the shift-compensated similarity, so images whose regions only
        // moved can still pass here.
        shiftCompensatedSimilarityPercentage >= ImageComparisonUtils.LAYERED_PARITY_SIMILARITY_THRESHOLD &&
          psnr >= ImageComparisonUtils.LAYERED_PARITY_PSNR_THRESHOLD -> "LAYERED_PARITY"
        else -> "MISMATCH"
      }

  /** What differs, in words, or null for a match. */
  val discrepancies: String?
    get() =
      when {
        // Mismatched sizes report only the two sizes, not the pixel statistics.
        !dimensionsMatch -> "Sizes differ: ${w1}x$h1 against ${w2}x$h2."
        verdict == "MATCH" -> null
        verdict == "LAYERED_PARITY" -> ImageComparisonUtils.LAYERED_PARITY_ASSESSMENT_NOTE
        else ->
          "%.2f%% of the pixels differ (PSNR %.1f dB).".format(mismatchPercentage, psnr) +
            regionShifts.joinToString("") { " ${it.regionName} moved by (${it.dx}, ${it.dy})." }
      }

  /**
   * The arguments are positional, so their order must follow ComparisonResult's parameters.
   */
  fun toComparisonResult(diffImagePath: String?): ComparisonResult =
    ComparisonResult(
      dimensionsMatch, w1, h1, w2, h2, totalPixels, mismatchedPixels, mismatchPercentage, similarityPercentage,
      shiftCompensatedSimilarityPercentage, mse, rmse, psnr, diffImagePath, verdict, discrepancies, regionShifts,
    )
}

/*
 * Compares two rendered images pixel by pixel and reports match counts, MSE, RMSE, PSNR, an
 * optional diff PNG and a similarity that allows for blocks of UI that have moved. compare walks
 * both images anchored at the origin. When sizes are equal and some pixels differ, it asks
 * detectRegionShifts for per-band offsets found by coarse-then-fine block matching, then recounts
 * mismatches with those offsets applied. The region names and band limits in the two methods must
 * stay identical, because compare finds each band's shift by its name string. The remaining
 * helpers map file extensions to MIME types, downscale images and encode them as PNG.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.progress.ProcessCanceledException
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.log10
import kotlin.math.sqrt

@StabilityInferred(parameters = 1)
object ImageComparisonUtils {

  /**
   * The extension is compared case-insensitively; anything other than jpg, jpeg, gif or webp,
   * including a file with no extension, is reported as image/png.
   */
  fun getMimeType(file: File): String {
    val ext = file.extension.lowercase(Locale.US)
    return when (ext) {
      "jpg",
      "jpeg" -> "image/jpeg"
      "gif" -> "image/gif"
      "webp" -> "image/webp"
      else -> "image/png"
    }
  }

  /**
   * An empty diffOutputPath means no diff image is allocated or written.
   */
  fun compare(img1: BufferedImage, img2: BufferedImage, diffOutputPath: String = ""): RawCompareResult {
    val w1 = img1.width
    val h1 = img1.height
    val w2 = img2.width
    val h2 = img2.height
    val dimensionsMatch = (w1 == w2) && (h1 == h2)

    val minW = minOf(w1, w2)
    val minH = minOf(h1, h2)
    val maxW = maxOf(w1, w2)
    val maxH = maxOf(h1, h2)
    var mismatchedPixels = 0
    var sumSquaredError = 0.0
    // Only the overlapping area, which both images cover, is used as the MSE denominator.
    val totalPixelsCompared = minW * minH
    // A pixel matches only if every channel, alpha included, differs by at most 25; a red
    // difference of 25 still matches, 26 does not.
    val threshold = 25

    // The diff canvas spans the larger width and height. Cells covered by neither image, such as
    // the corner when one image is wider and the other taller, are never written and stay
    // transparent.
    val diffImg: BufferedImage? = if (diffOutputPath.isNotEmpty()) BufferedImage(maxW, maxH, BufferedImage.TYPE_INT_ARGB) else null

    for (y in 0 until maxH) {
      for (x in 0 until maxW) {
        val inImg1 = x < w1 && y < h1
        val inImg2 = x < w2 && y < h2

        if (inImg1 && inImg2) {
          val rgb1 = img1.getRGB(x, y)
          val rgb2 = img2.getRGB(x, y)
          
          val r1 = (rgb1 shr 16) and 0xFF
          val g1 = (rgb1 shr 8) and 0xFF
          val b1 = rgb1 and 0xFF
          val a1 = (rgb1 shr 24) and 0xFF

          val r2 = (rgb2 shr 16) and 0xFF
          val g2 = (rgb2 shr 8) and 0xFF
          val b2 = rgb2 and 0xFF
          val a2 = (rgb2 shr 24) and 0xFF

          val dR = r1 - r2
          val dG = g1 - g2
          val dB = b1 - b2
          val dA = a1 - a2

          // Per-pixel squared distance over four channels peaks at 4 * 255 * 255 = 260100, which
          // fits in an Int before the conversion.
          val squaredDist = (dR * dR + dG * dG + dB * dB + dA * dA).toDouble()
          sumSquaredError += squaredDist

          val matches = (Math.abs(dR) <= threshold) && (Math.abs(dG) <= threshold) &&
                        (Math.abs(dB) <= threshold) && (Math.abs(dA) <= threshold)

          if (!matches) {
            mismatchedPixels++
            diffImg?.setRGB(x, y, Color.RED.rgb)
          } else {
            // Matching pixels are drawn as their luminance lightened halfway to white, for example
            // gray 100 becomes (100 + 255) / 2 = 177, so red mismatches stand out.
            val gray = (0.299 * r1 + 0.587 * g1 + 0.114 * b1).toInt()
            val blended = (gray + 255) / 2
            val matchRgb = (0xFF shl 24) or (blended shl 16) or (blended shl 8) or blended
            diffImg?.setRGB(x, y, matchRgb)
          }
        } else if (inImg1 || inImg2) {
          mismatchedPixels++
          if (diffImg != null) {
            if ((x + y) % 16 < 8) {
              diffImg.setRGB(x, y, Color.RED.rgb)
            } else {
              diffImg.setRGB(x, y, Color.DARK_GRAY.rgb)
            }
          }
        }
      }
    }

    // The sum is averaged over four channels and the overlap; one channel off by 10 in a 10x10
    // overlap gives 100 / 400 = 0.25.
    val mse = if (totalPixelsCompared > 0) sumSquaredError / (4.0 * totalPixelsCompared) else 0.0
    val rmse = sqrt(mse)
    // With RMSE 1, PSNR is 20 * log10(255) ≈ 48.1. Zero MSE gives Double.MAX_VALUE only for equal
    // sizes with no mismatches; otherwise zero MSE means the differences lie outside the overlap,
    // and the result is 0.0.
    val psnr = if (mse > 0.0) {
      20.0 * log10(255.0 / rmse)
    } else if (mismatchedPixels == 0 && dimensionsMatch) {
      Double.MAX_VALUE
    } else {
      0.0
    }

    // The union area of the two rectangles is found by inclusion-exclusion: 100x50 and 80x60 give
    // 5000 + 4800 - 4000 = 5800.
    val totalPixels = (w1 * h1) + (w2 * h2) - (minW * minH)
    val mismatchPercentage = if (totalPixels > 0) (mismatchedPixels.toDouble() / totalPixels.toDouble()) * 100.0 else 0.0
    val similarityPercentage = 100.0 - mismatchPercentage

    // ProcessCanceledException is rethrown so IDE cancellation still propagates. Any other write
    // failure is dropped and the comparison result is still returned.
    if (diffImg != null && diffOutputPath.isNotEmpty()) {
      try {
        val outFile = File(diffOutputPath)
        outFile.parentFile?.mkdirs()
        ImageIO.write(diffImg, "png", outFile)
      } catch (e: com.intellij.openapi.progress.ProcessCanceledException) {
        throw e
      } catch (_: Exception) {
        // Fail silently if file write fails
      }
    }

    // Without a shift search, the shift-compensated figure equals the raw similarity.
    val regionShifts = if (dimensionsMatch && mismatchedPixels > 0) {
      detectRegionShifts(img1, img2)
    } else {
      emptyList()
    }

    var shiftCompensatedMismatchedPixels = mismatchedPixels
    if (regionShifts.isNotEmpty()) {
      var compMismatch = 0
      val halfW = minW / 2
      val thirdH = minH / 3
      val twoThirdH = 2 * minH / 3
      // These bands mirror detectRegionShifts exactly, since sizes match here. Rows at or below
      // 95% of the height get no shift.
      val bottomEndH = (minH * 0.95).toInt()

      val topLeftShift = regionShifts.find { it.regionName == "Top-Left UI group" }
      val topRightShift = regionShifts.find { it.regionName == "Top-Right UI group" }
      val centerLeftShift = regionShifts.find { it.regionName == "Center-Left UI group" }
      val centerRightShift = regionShifts.find { it.regionName == "Center-Right UI group" }
      val bottomShift = regionShifts.find { it.regionName == "Bottom UI group" }

      for (y in 0 until minH) {
        for (x in 0 until minW) {
          val shift = when {
            y >= bottomEndH -> null
            y < thirdH && x < halfW -> topLeftShift
            y < thirdH -> topRightShift
            y < twoThirdH && x < halfW -> centerLeftShift
            y < twoThirdH -> centerRightShift
            else -> bottomShift
          }
          val dx = shift?.dx ?: 0
          val dy = shift?.dy ?: 0

          // An offset (dx, dy) means img1 at (x, y) is compared with img2 at (x + dx, y + dy).
          val nx = x + dx
          val ny = y + dy

          val rgb1 = img1.getRGB(x, y)
          // When the shifted point falls outside the image, the unshifted pixel is used instead,
          // so it is not counted as an automatic mismatch.
          val rgb2 = if (nx in 0 until minW && ny in 0 until minH) img2.getRGB(nx, ny) else img2.getRGB(x, y)

          val r1 = (rgb1 shr 16) and 0xFF
          val g1 = (rgb1 shr 8) and 0xFF
          val b1 = rgb1 and 0xFF
          val a1 = (rgb1 shr 24) and 0xFF

          val r2 = (rgb2 shr 16) and 0xFF
          val g2 = (rgb2 shr 8) and 0xFF
          val b2 = rgb2 and 0xFF
          val a2 = (rgb2 shr 24) and 0xFF

          val matches = (Math.abs(r1 - r2) <= threshold) && (Math.abs(g1 - g2) <= threshold) &&
                        (Math.abs(b1 - b2) <= threshold) && (Math.abs(a1 - a2) <= threshold)
          if (!matches) {
            compMismatch++
          }
        }
      }
      // Taking the minimum means compensation can only lower the mismatch count, never raise it.
      shiftCompensatedMismatchedPixels = minOf(mismatchedPixels, compMismatch)
    }

    val shiftCompensatedMismatchPercentage = if (totalPixels > 0) {
      (shiftCompensatedMismatchedPixels.toDouble() / totalPixels.toDouble()) * 100.0
    } else {
      0.0
    }
    val shiftCompensatedSimilarityPercentage = 100.0 - shiftCompensatedMismatchPercentage

    return RawCompareResult(
      dimensionsMatch = dimensionsMatch,
      w1 = w1,
      h1 = h1,
      w2 = w2,
      h2 = h2,
      totalPixels = totalPixels,
      mismatchedPixels = mismatchedPixels,
      mismatchPercentage = mismatchPercentage,
      similarityPercentage = similarityPercentage,
      shiftCompensatedSimilarityPercentage = shiftCompensatedSimilarityPercentage,
      mse = mse,
      rmse = rmse,
      psnr = psnr,
      regionShifts = regionShifts
    )
  }

  const val MATCH_SIMILARITY_THRESHOLD = 99.0
  const val MATCH_PSNR_THRESHOLD = 35.0
  const val LAYERED_PARITY_SIMILARITY_THRESHOLD = 95.0
  const val LAYERED_PARITY_PSNR_THRESHOLD = 28.0
  const val LAYERED_PARITY_ASSESSMENT_NOTE = "Layered Parity Assessment: Structural/Layout Alignment Pass (Minor Font/Anti-Aliasing Pixel Delta)."
  /**
   * This value equals the per-channel tolerance written into compare.
   */
  const val PIXEL_MATCH_THRESHOLD = 25

  /**
   * The start bounds are inclusive and the end bounds exclusive, as the loops use until.
   */
  private data class RegionBounds(
    val name: String,
    val xStart: Int,
    val xEnd: Int,
    val yStart: Int,
    val yEnd: Int,
  )

  /**
   * Sums absolute RGB differences and ignores alpha; the range is 0 to 765.
   */
  private fun getPixelSad(rgb1: Int, rgb2: Int): Int {
    val r1 = (rgb1 shr 16) and 0xFF
    val g1 = (rgb1 shr 8) and 0xFF
    val b1 = rgb1 and 0xFF
    val r2 = (rgb2 shr 16) and 0xFF
    val g2 = (rgb2 shr 8) and 0xFF
    val b2 = rgb2 and 0xFF
    return Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2)
  }

  private fun detectRegionShifts(
    img1: BufferedImage,
    img2: BufferedImage
  ): List<RegionShift> {
    val w = minOf(img1.width, img2.width)
    val h = minOf(img1.height, img2.height)
    // Images 100 pixels or smaller in either dimension produce no shifts.
    if (w <= 100 || h <= 100) return emptyList()

    // Both arrays are row-major with stride w, so pixel (x, y) is at index y * w + x.
    val pixels1 = img1.getRGB(0, 0, w, h, null, 0, w)
    val pixels2 = img2.getRGB(0, 0, w, h, null, 0, w)

    val halfW = w / 2
    val thirdH = h / 3
    val twoThirdH = 2 * h / 3
    val bottomEndH = (h * 0.95).toInt()

    val regionBounds = arrayOf(
      RegionBounds("Top-Left UI group", 0, halfW, 0, thirdH),
      RegionBounds("Top-Right UI group", halfW, w, 0, thirdH),
      RegionBounds("Center-Left UI group", 0, halfW, thirdH, twoThirdH),
      RegionBounds("Center-Right UI group", halfW, w, thirdH, twoThirdH),
      RegionBounds("Bottom UI group", 0, w, twoThirdH, bottomEndH)
    )

    val shifts = mutableListOf<RegionShift>()

    for (rb in regionBounds) {
      val (name, xStart, xEnd, yStart, yEnd) = rb
      // Regions 30 pixels or smaller in either dimension are skipped; the sampling below also
      // insets every edge by 10 pixels.
      if (yEnd - yStart <= 30 || xEnd - xStart <= 30) continue

      val maxCoarseLimit = 100
      val step = 4
      var minAvgSad = Double.MAX_VALUE

      // 1. Coarse search step 8
      val coarseStep = 8
      // This is the ceiling of the inset width over 8, the number of sampled columns; an inset
      // width of 300 gives 38. An offset is scored only if at least half of the sample grid lands
      // inside the image, so tiny overlaps cannot win.
      val coarsePxMax = (xEnd - 10 - (xStart + 10) + coarseStep - 1) / coarseStep
      val coarsePyMax = (yEnd - 10 - (yStart + 10) + coarseStep - 1) / coarseStep
      val coarseTotalMax = coarsePxMax * coarsePyMax
      val minCoarseCompared = coarseTotalMax / 2

      var coarseDx = 0
      var coarseDy = 0

      // Offsets from -100 to 100 in steps of 4 give 51 values per axis, 2601 candidates, each
      // sampled at every 8th pixel.
      for (dy in -maxCoarseLimit..maxCoarseLimit step step) {
        for (dx in -maxCoarseLimit..maxCoarseLimit step step) {
          var sad = 0L
          var count = 0
          for (py in (yStart + 10) until (yEnd - 10) step coarseStep) {
            for (px in (xStart + 10) until (xEnd - 10) step coarseStep) {
              val nx = px + dx
              val ny = py + dy
              if (nx in 0 until w && ny in 0 until h) {
                val rgb1 = pixels1[py * w + px]
                val rgb2 = pixels2[ny * w + nx]
                sad += getPixelSad(rgb1, rgb2)
                count++
              }
            }
          }
          if (count > 0 && count >= minCoarseCompared) {
            val avgSad = sad.toDouble() / count.toDouble()
            // Equal scores go to the offset with the smaller |dx| + |dy|, so a zero shift is kept
            // over an equally good move.
            if (avgSad < minAvgSad || (avgSad == minAvgSad && (Math.abs(dx) + Math.abs(dy)) < (Math.abs(coarseDx) + Math.abs(coarseDy)))) {
              minAvgSad = avgSad
              coarseDx = dx
              coarseDy = dy
            }
          }
        }
      }

      // 2. Local fine search step 4
      // Reset for the fine search around the coarse result
      minAvgSad = Double.MAX_VALUE
      val fineStep = 4
      val finePxMax = (xEnd - 10 - (xStart + 10) + fineStep - 1) / fineStep
      val finePyMax = (yEnd - 10 - (yStart + 10) + fineStep - 1) / fineStep
      val fineTotalMax = finePxMax * finePyMax
      val minFineCompared = fineTotalMax / 2

      var fineDx = coarseDx
      var fineDy = coarseDy

      // Every integer offset within 4 of the coarse result, clamped to ±100, is rescored with
      // denser 4-pixel sampling. The best score was reset, so the coarse winner must also compete
      // on the new sampling.
      for (dy in maxOf(-maxCoarseLimit, coarseDy - 4)..minOf(maxCoarseLimit, coarseDy + 4)) {
        for (dx in maxOf(-maxCoarseLimit, coarseDx - 4)..minOf(maxCoarseLimit, coarseDx + 4)) {
          var sad = 0L
          var count = 0
          for (py in (yStart + 10) until (yEnd - 10) step fineStep) {
            for (px in (xStart + 10) until (xEnd - 10) step fineStep) {
              val nx = px + dx
              val ny = py + dy
              if (nx in 0 until w && ny in 0 until h) {
                val rgb1 = pixels1[py * w + px]
                val rgb2 = pixels2[ny * w + nx]
                sad += getPixelSad(rgb1, rgb2)
                count++
              }
            }
          }
          if (count > 0 && count >= minFineCompared) {
            val avgSad = sad.toDouble() / count.toDouble()
            if (avgSad < minAvgSad || (avgSad == minAvgSad && (Math.abs(dx) + Math.abs(dy)) < (Math.abs(fineDx) + Math.abs(fineDy)))) {
              minAvgSad = avgSad
              fineDx = dx
              fineDy = dy
            }
          }
        }
      }

      // Zero offsets are not reported, so compare finds no entry for that band and applies no
      // shift.
      if (fineDx == 0 && fineDy == 0) continue
      shifts.add(RegionShift(name, fineDx, fineDy))
    }
    return shifts
  }

  /**
   * The image is returned unchanged when both sides fit. Otherwise the aspect ratio is kept:
   * 2048x1024 with a limit of 1024 scales by 0.5 to 1024x512, redrawn bilinearly into ARGB.
   */
  fun downscaleIfNeeded(image: BufferedImage, maxDimension: Int = 1024): BufferedImage {
    if (image.width <= maxDimension && image.height <= maxDimension) {
      return image
    }
    val scale = minOf(maxDimension.toDouble() / image.width, maxDimension.toDouble() / image.height)
    // A side never drops below 1 pixel; 10000x5 would otherwise round its height to 0.
    val targetWidth = (image.width * scale).toInt().coerceAtLeast(1)
    val targetHeight = (image.height * scale).toInt().coerceAtLeast(1)
    val scaledImage = BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB)
    val g = scaledImage.createGraphics()
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      g.drawImage(image, 0, 0, targetWidth, targetHeight, null)
    } finally {
      g.dispose()
    }
    return scaledImage
  }

  /**
   * A PNG source file is chosen by extension, not by content. The identity check below detects
   * that no scaling happened, and then the file's bytes are returned instead of a re-encoding.
   */
  fun toDownscaledPngBytes(image: BufferedImage, sourceFile: File? = null, maxDimension: Int = 1024): ByteArray {
    val downscaled = downscaleIfNeeded(image, maxDimension)
    // An untouched PNG source can be passed through as is
    if (downscaled === image && sourceFile != null && sourceFile.extension.lowercase(Locale.US) == "png") {
      return sourceFile.readBytes()
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(downscaled, "png", out)
    return out.toByteArray()
  }
}

/*
 * Turns a successful Compose render into a PNG blob and, when the diff-viewer flag is on, compares
 * it with the last render of the same preview. The earlier image comes from the per-project cache
 * first, or else from the newest earlier `render_compose_preview` step in the trajectory. Results
 * go out two ways: the returned triple and the `hasPreviousVersion` and `pixelDeltaPercentage`
 * refs. Each successful blob is written back to the cache, so the next call for the same preview
 * compares against this one.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.adtui.ImageUtils
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.isValidImageBytes
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref

internal suspend fun RenderComposePreviewTool.Handler.renderAndCompare(
  response: ComposeRenderer.ComposeRendererResponse,
  project: Project,
  trajectory: Trajectory,
  hasPreviousVersion: Ref.BooleanRef,
  pixelDeltaPercentage: Ref.ObjectRef<Float?>,
  step: MutableToolCallStep,
): Triple<Blob?, Blob?, String?> = with(response as ComposeRenderer.ComposeRendererResponse.Success) {
  val originalImage = renderResult.renderedImage.copy
  // The image is taken before the render result is disposed; a null image ends the call with three
  // nulls and leaves both refs untouched.
  renderResult.dispose()
  if (originalImage == null) return Triple(null, null, null)

  // Round previews are clipped to an ellipse before encoding, so the comparison and the cached
  // bytes both use the clipped image.
  val image = if (isRound) ImageUtils.ellipticalClip(originalImage, null) else originalImage
  return ByteArrayOutputStream().use { outputStream ->
    ImageIO.write(image, "png", outputStream)
    val imageBytes = outputStream.toByteArray()
    // For example, file `A.kt` and composable `Foo` give `A.kt:Foo` at index 0, and `A.kt:Foo:2`
    // at index 2.
    val cacheKey = if (args.previewIndex == 0) "${args.filePath}:${args.composableName}" else "${args.filePath}:${args.composableName}:${args.previewIndex}"
    var previousImageBytes: ByteArray? = null
    var previousImageBlob: Blob? = null
    if (StudioBotFlags.getInstance().isRenderToolDiffViewerEnabled()) {
      val cache = RenderComposePreviewCache.getInstance(project)
      previousImageBytes = cache.get(cacheKey)
      if (previousImageBytes == null) {
        // Not cached: look for the latest earlier render of the same preview in the trajectory.
        val previousCallStep = trajectory.steps
          .asReversed()
          .filterIsInstance<ToolCallStep>()
          .filter { it.id != step.id }
          .filter { it.toolName == "render_compose_preview" }
          .firstOrNull { historicalStep ->
            val histFilePath = historicalStep.args["filePath"] ?: historicalStep.args["file_path"]
            val histComposableName = historicalStep.args["composableName"] ?: historicalStep.args["composable_name"]
            // The step arguments may use camelCase or snake_case keys. The index is parsed from
            // the arguments, then taken from the payload's args, and defaults to 0.
            val histPreviewIndex = (historicalStep.args["previewIndex"]
              ?: historicalStep.args["preview_index"])?.toString()?.toIntOrNull()
              ?: (historicalStep.payload as? RenderComposePreviewTool.Payload)?.args?.previewIndex
              ?: 0
            histFilePath == args.filePath &&
            histComposableName == args.composableName &&
            histPreviewIndex == args.previewIndex
          }
        val historicalPayload = previousCallStep?.payload as? RenderComposePreviewTool.Payload
        val prevBlob = historicalPayload?.imageBlob ?: previousCallStep?.response?.blobs?.firstOrNull()
        if (prevBlob != null) {
          // This reads the blob's file and falls back to its in-memory data if the read throws.
          val bytes = try {
            Files.readAllBytes(prevBlob.path)
          } catch (e: Exception) {
            prevBlob.data
          }
          // Only bytes that pass the PNG check count as a previous version.
          if (bytes.isValidImageBytes(MimeType.PNG)) {
            previousImageBytes = bytes
            previousImageBlob = prevBlob
          }
        }
      } else {
        // On a cache hit, a failed blob creation leaves `previousImageBlob` null, so no comparison
        // happens.
        previousImageBlob = context.blobFactory.createBlob(previousImageBytes, "image/png").getOrNull()
      }
    }

    if (previousImageBlob != null && previousImageBytes != null) {
      // This is set before decoding, so it stays true even if the old image cannot be read.
      hasPreviousVersion.element = true
      try {
        val prevImage = ImageIO.read(ByteArrayInputStream(previousImageBytes))
        if (prevImage != null) {
          val compareResult = ImageComparisonUtils.compare(prevImage, image)
          // The mismatch is divided by 100, so 12.5 is stored as 0.125.
          pixelDeltaPercentage.element = (compareResult.mismatchPercentage / 100.0).toFloat()
        }
      } catch (_: Exception) {}
    }

    val currentBlobResult = context.blobFactory.createBlob(imageBytes, "image/png")
    val currentBlob = currentBlobResult.getOrNull()
    val blobCreationError = currentBlobResult.exceptionOrNull()?.message

    if (currentBlob != null && StudioBotFlags.getInstance().isRenderToolDiffViewerEnabled()) {
      val cache = RenderComposePreviewCache.getInstance(project)
      cache.put(cacheKey, imageBytes)
    }
    // The triple holds the current blob, the previous blob, and the blob creation error message,
    // in that order.
    Triple(currentBlob, previousImageBlob, blobCreationError)
  }
}

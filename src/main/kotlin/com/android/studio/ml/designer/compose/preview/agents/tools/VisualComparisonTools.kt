/*
 * Provides the two screenshot-comparison tools. compare_images reads two image files, compares
 * them through ImageComparisonUtils and answers the result as JSON, with both images attached as
 * downscaled PNGs. verify_batch_visual_parity pairs the images of two folders by file name, scores
 * each pair, writes a Markdown report and answers the scores as JSON. Both tools read files on the
 * IO dispatcher and turn unreadable input into an error response or a MISSING entry rather than an
 * exception.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pretty-printed JSON serves both tools' responses.
 */
private val json = Json { prettyPrint = true }

@ToolDescription(
  summary = "Compares two screenshots pixel by pixel and gives a verdict: MATCH, LAYERED_PARITY or MISMATCH.",
  description = "Compares two images (such as a View screenshot and its Compose counterpart): similarity, PSNR, regions that moved, and a verdict. Both images are attached to the result.",
  examples = ["compare_images(image1Path = \"/path/before/card.png\", image2Path = \"/path/after/card.png\")"],
)
internal class CompareImagesTool : Tool<CompareImagesToolArgs> {
  override val name: String = "compare_images"

  /**
   * Reading files and writing the optional diff image are all this tool does outside memory.
   */
  override val isReadOnly: Boolean = true

  override val serializationId: String = "SimplePayload_CompareImagesTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<CompareImagesToolArgs>>
    get() = SimplePayload.serializer(CompareImagesToolArgs.serializer())

  override fun createHandler(context: ToolContext, args: CompareImagesToolArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        val (file1, file2) = File(args.image1Path) to File(args.image2Path)
        step.updatePayload(SimplePayload(args, thinking = "Comparing ${file1.name} with ${file2.name}", progressText = "Compared ${file1.name} with ${file2.name}"))
        // runCatching turns a read failure into null, and ImageIO.read also returns null for a
        // format it cannot decode, so both cases end up in the check below.
        val images = withContext(Dispatchers.IO) { listOf(file1, file2).map { file -> file to runCatching { ImageIO.read(file) }.getOrNull() } }
        // Only the first unreadable file is reported, and the tool stops before comparing
        // anything.
        images.firstOrNull { it.second == null }?.let { (file, _) ->
          step.setResponse(Response.error("Not a readable image: ${file.path}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }
        // Every image is non-null here, because the check above returned otherwise.
        val (image1, image2) = images.map { it.second!! }
        // The comparison runs on the Default dispatcher, which is meant for CPU-bound work.
        val result = withContext(Dispatchers.Default) { ImageComparisonUtils.compare(image1, image2, args.diffOutputPath) }
        // An attachment whose blob cannot be created is dropped, so the response may carry fewer
        // than two images.
        val blobs = images.mapNotNull { (file, image) -> context.blobFactory.createBlob(ImageComparisonUtils.toDownscaledPngBytes(image!!, file), "image/png").getOrNull() }
        // An empty diff path becomes null in the result.
        val diff = args.diffOutputPath.ifEmpty { null }
        step.setResponse(Response.success(json.encodeToString(ComparisonResult.serializer(), result.toComparisonResult(diff)), blobs))
      }
    }
}

@ToolDescription(
  summary = "Compares each screenshot of a folder with the one of the same name in another and writes a Markdown audit report.",
  description = "Pairs the images of beforeDirectoryPath and afterDirectoryPath by file name, compares each pair, and writes a report of the verdicts to reportOutputPath.",
  examples = ["verify_batch_visual_parity(beforeDirectoryPath = \"/artifacts/before_screenshots\", afterDirectoryPath = \"/artifacts/after_screenshots\", reportOutputPath = \"/artifacts/visual_audit_report.md\")"],
)
/**
 * This tool writes the report file, which is why it leaves isReadOnly at its default.
 */
internal class VerifyBatchVisualParityTool : Tool<VerifyBatchVisualParityArgs> {
  override val name: String = "verify_batch_visual_parity"

  override val serializationId: String = "SimplePayload_VerifyBatchVisualParityTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<VerifyBatchVisualParityArgs>>
    get() = SimplePayload.serializer(VerifyBatchVisualParityArgs.serializer())

  override fun createHandler(context: ToolContext, args: VerifyBatchVisualParityArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SimplePayload(args, thinking = "Comparing the screenshots", progressText = "Compared the screenshots"))
        val before = File(args.beforeDirectoryPath)
        val after = File(args.afterDirectoryPath)
        // Pairs are driven by the before folder only: its image files, matched on extension
        // regardless of case, sorted by name. Images that exist only in the after folder are never
        // scored.
        val names = before.listFiles { f -> f.isFile && f.extension.lowercase() in IMAGE_EXTENSIONS }?.map { it.name }?.sorted()
        // A before path that is missing or not a directory gives null from listFiles and ends up
        // in this error.
        if (names.isNullOrEmpty()) {
          step.setResponse(Response.error("No screenshots in ${before.path}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }
        // Pairs are scored one after another on the IO dispatcher, in sorted name order.
        val scores = withContext(Dispatchers.IO) { names.map { score(it, File(before, it), File(after, it)) } }
        val report = File(args.reportOutputPath)
        withContext(Dispatchers.IO) {
          // Missing parent folders are created first, so the report can be written to a new
          // location.
          report.parentFile?.mkdirs()
          report.writeText(report(scores))
        }
        // The response holds the same scores as the report, as JSON.
        step.setResponse(Response.success(json.encodeToString(ListSerializer(ScreenshotParityScore.serializer()), scores)))
      }
    }

  private fun score(name: String, before: File, after: File): ScreenshotParityScore {
    // The after image is checked first; a missing or unreadable one gives MISSING with a
    // similarity of "0.00".
    val image2 = after.takeIf { it.isFile }?.let { runCatching { ImageIO.read(it) }.getOrNull() }
      ?: return ScreenshotParityScore(name, "MISSING", "0.00", discrepancySummary = "No screenshot named $name in ${after.parent}.")
    val image1 = runCatching { ImageIO.read(before) }.getOrNull()
      ?: return ScreenshotParityScore(name, "MISSING", "0.00", discrepancySummary = "Not a readable image: ${before.path}.")
    // No diff path is passed, so the batch tool writes no diff images.
    val result = ImageComparisonUtils.compare(image1, image2)
    return ScreenshotParityScore(
      name,
      result.verdict,
      "%.2f".format(result.similarityPercentage),
      "%.2f".format(result.shiftCompensatedSimilarityPercentage),
      result.discrepancies,
      result.regionShifts,
    )
  }

  private fun report(scores: List<ScreenshotParityScore>): String = buildString {
    appendLine("# Visual audit report")
    appendLine()
    // MATCH and LAYERED_PARITY both count as passing: three MATCH, one LAYERED_PARITY and one
    // MISSING read "4 of 5 screenshots pass."
    appendLine("${scores.count { it.status != "MISMATCH" && it.status != "MISSING" }} of ${scores.size} screenshots pass.")
    appendLine()
    appendLine("| Screenshot | Verdict | Similarity (%) | With shifts put back (%) | Discrepancies |")
    appendLine("|---|---|---|---|---|")
    // MISSING entries have no shift-compensated score, so that cell stays empty.
    scores.forEach { appendLine("| ${it.filename} | ${it.status} | ${it.similarityScore} | ${it.shiftDisregardedSimilarityScore ?: ""} | ${it.discrepancySummary ?: ""} |") }
  }

  companion object {
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif")
  }
}

/*
 * Runs the visual lint tool: it finds the Kotlin file, renders the requested preview, passes the
 * render result to the visual lint service and answers the issues found as a JSON list of summary
 * and description pairs. Failures to find the file or to render become error responses.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Paths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Renders the preview, then answers the visual lint service's issues of the render as a JSON list. */
class VisualLintToolHandler(
  private val context: ToolContext,
  private val args: ComposePreviewToolArgs,
  private val visualLintService: VisualLintService,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(VisualLintServiceTool.createPayload(args))
    // The refresh argument makes the file system refresh the path before looking it up.
    val file = VfsUtil.findFile(Paths.get(args.filePath), true)
      ?: return step.setResponse(Response.error("File not found: ${args.filePath}"))
    val response = ComposeRenderer.render(context.project, args.composableName, file, previewIndex = args.previewIndex)
    // Any response other than Success is taken to be the Error variant, whose message becomes the
    // tool's error.
    if (response !is ComposeRenderer.ComposeRendererResponse.Success) {
      step.setResponse(Response.error((response as ComposeRenderer.ComposeRendererResponse.Error).errorMessage))
      return
    }
    // The finally block disposes of the render result even when analyze throws, and only after the
    // analysis has used it.
    val issues = try {
      visualLintService.analyze(response.renderResult)
    } finally {
      response.renderResult.dispose()
    }
    // Each issue becomes an object with only its summary and description.
    val json = buildJsonArray {
      issues.forEach { add(buildJsonObject { put("summary", it.summary); put("description", it.description) }) }
    }
    step.setResponse(Response.success(Json.encodeToString(json)))
  }
}

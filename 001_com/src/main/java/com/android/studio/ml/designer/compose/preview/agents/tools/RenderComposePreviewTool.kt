/*
 * Runs an agent tool that compiles one file, renders one Compose preview in it, and returns the
 * image plus a semantics JSON to the agent. The Handler's run method first gives the step a
 * placeholder payload. It then checks that the file exists and is not AI-excluded, renders through
 * ComposeRenderer, extracts semantics and builds image blobs on the IO dispatcher. After logging
 * analytics it writes the final payload and response. Each failure path goes through reportError,
 * which logs a failed event, stores an error payload and response, and is followed by an immediate
 * return.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.localhistory.BotLocalHistoryService
import com.android.studio.ml.designer.compose.preview.agents.analytics.ComposeRendererUsageTracker
import com.android.tools.idea.uibuilder.scene.getAccessibilityBasedHierarchyParser
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Paths
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@ToolDescription(
  summary = "Renders a Compose Preview and returns the image and UI hierarchy if successful",
  description =
    """
This tool compiles the given file and renders the specified Composable. All other files are assumed to have been successfully compiled from a successful project build.
Assumes the given file contains the given composable, and that the Composable is annotated with @Preview or a Multipreview annotation. If the composable has multiple previews (e.g., from multiple @Preview annotations, Multipreview annotations, or @PreviewParameter), use previewIndex to select which 0-based preview to render.
When making changes that have specific previews associated to them you can use this tool to show the changes visually to the user. If you are about to make an edit that will visually change a specific preview AND you have not yet called the render tool on that preview in this chat, call it once before making changes to capture a before state.
Returns a PNG image and a JSON payload containing the 'semantics' of the UI (a hierarchy with absolute bounds and accessibility text).
  """,
)
@ToolResult(
  description =
    "A JSON object containing UI 'semantics' and an image blob on success, or an error message containing the failure reason or render error stack trace."
)
class RenderComposePreviewTool : Tool<ComposePreviewToolArgs> {
  /**
   * computePreviewRenderCount compares step tool names against this same literal, so renaming one
   * without the other stops earlier renders from being counted.
   */
  override val name = "render_compose_preview"

  override val serializationId = "RenderComposePreviewToolPayload_RenderComposePreviewTool_v1"

  /**
   * Must stay the serializer of Payload, because computePreviewRenderCount casts stored step
   * payloads back to Payload.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<ComposePreviewToolArgs>> =
    Payload.serializer()

  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler {
    return Handler(context, args)
  }

  /**
   * Every field but args has a default, so the placeholder and error payloads can leave the rest
   * unset; previewRenderCount then falls back to 1.
   */
  @Serializable
  @SerialName("RenderComposePreviewToolPayload")
  data class Payload(
    override val args: ComposePreviewToolArgs,
    @Serializable(with = BlobSerializer::class) val imageBlob: Blob? = null,
    @Serializable(with = BlobSerializer::class) val previousImageBlob: Blob? = null,
    val semantics: String? = null,
    val error: String? = null,
    val historyLabel: String? = null,
    val previewRenderCount: Int = 1,
  ) : ToolCallPayload<ComposePreviewToolArgs> {
    override val icon: ToolIconEnum = ToolIconEnum.IMAGE

    /**
     * Both display texts are getters, so each read formats the bundle message again with the
     * requested composable name.
     */
    override val runningDisplayText: String get() =
      SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.renderPreview.running",
        args.composableName,
      )

    override val completedDisplayText: String get() =
      SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.renderPreview.completed",
        args.composableName,
      )
  }

  /**
   * createHandler builds one Handler per tool call; it holds that call's context and arguments for
   * the whole run.
   */
  internal class Handler(val context: ToolContext, val args: ComposePreviewToolArgs) :
    ToolHandler {
    /**
     * Used only when the rollback flag is on, to create a local history label for the successful
     * render.
     */
    private val localHistoryService = BotLocalHistoryService.getInstance(context.project)

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Sets a payload holding only args before any slow work, so the step carries its arguments
      // while compiling and rendering are in progress.
      step.updatePayload(
        Payload(
          args = args,
          imageBlob = null,
          previousImageBlob = null,
          semantics = null,
          error = null,
          historyLabel = null,
        )
      )

      // Base for totalLatencyMs in both the success log and every reportError call.
      val startTime = System.currentTimeMillis()
      val project = context.project
      val composableName = args.composableName

      // Check if file exists
      val virtualFile = VfsUtil.findFile(Paths.get(args.filePath), true)
      if (virtualFile == null) {
        reportError(
          step,
          RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
          SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.error.fileNotFound"),
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          startTime,
        )
        return
      }

      // Check if file is excluded from AI processing
      val isBlocked = readAction {
        AiExcludeService.getInstance(project).isFileExcluded(virtualFile)
      }

      if (isBlocked) {
        reportError(
          step,
          RenderToolEvent.RenderError.ERROR_BLOCKED_BY_AI_EXCLUDE,
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.renderPreview.error.blockedByAiExclude"
          ),
          ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
          startTime,
        )
        return
      }

      // Compile and render the preview
      val response =
        ComposeRenderer.render(
          project = project,
          composableName = composableName,
          virtualFile = virtualFile,
          customViewInfoParser = getAccessibilityBasedHierarchyParser(),
          renderTopic = RenderAsyncActionExecutor.RenderingTopic.AI_GENERATED_PREVIEW,
          previewIndex = args.previewIndex,
        )
      // An Error response supplies its own RenderError status and compilation time, so a failed
      // compile still reports how long compiling took.
      if (response is ComposeRenderer.ComposeRendererResponse.Error) {
        reportError(
          step,
          response.status,
          response.errorMessage,
          ToolExecutionStatus.ERROR_OCCURRED,
          startTime,
          response.compilationDurationMs,
        )
        return
      }

      // Any response that is not Error is treated as Success; another subtype would throw
      // ClassCastException here.
      val successResponse = response as ComposeRenderer.ComposeRendererResponse.Success
      val roots = successResponse.renderResult.rootViews
      val semanticsInfo = ViewInfoUtils.extractSemantics(roots)

      // Get image blob in background
      val hasPreviousVersion = Ref.BooleanRef()
      val pixelDeltaPercentage = Ref.ObjectRef<Float?>()
      // The result destructures into the current image, an optional previous image, and an
      // optional error text; the call runs on Dispatchers.IO.
      val (imageBlob, previousImageBlob, blobCreationError) =
        withContext(Dispatchers.IO) {
          renderAndCompare(
            response = successResponse,
            project = project,
            trajectory = trajectory,
            hasPreviousVersion = hasPreviousVersion,
            pixelDeltaPercentage = pixelDeltaPercentage,
            step = step,
          )
        }

      // A missing image counts as a render failure even though compiling succeeded, so the real
      // compilation time is still logged.
      if (imageBlob == null) {
        val fallbackMessage =
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.renderPreview.error.failedToGetImage"
          )
        // Use the specific blob creation error, or the fallback if null or blank
        val finalErrorMessage =
          if (blobCreationError.isNullOrBlank()) fallbackMessage else blobCreationError
        reportError(
          step,
          RenderToolEvent.RenderError.ERROR_RENDER_FAILED,
          finalErrorMessage,
          ToolExecutionStatus.ERROR_OCCURRED,
          startTime,
          successResponse.compilationDurationMs,
        )
        return
      }

      // Log to analytics
      ComposeRendererUsageTracker.logEvent(
        isSuccess = true,
        compilationDurationMs = successResponse.compilationDurationMs,
        totalLatencyMs = System.currentTimeMillis() - startTime,
        hasPreviousVersion = if (StudioBotFlags.getInstance().isRenderToolDiffViewerEnabled()) hasPreviousVersion.element else null,
        pixelDeltaPercentage = pixelDeltaPercentage.element,
      )

      // Create system label for rollback if needed
      var systemLabel: String? = null
      if (StudioBotFlags.getInstance().isRenderToolRollbackEnabled()) {
        systemLabel = localHistoryService.createSystemLabel()
      }

      // Worked after the image check, so this step will itself count as a successful render with
      // the returned number.
      val previewRenderCount = computePreviewRenderCount(trajectory, step.id, composableName, args.previewIndex)

      // Create the JSON response containing only semantics
      val responseJson =
        buildJsonObject {
            put("semantics", semanticsInfo)
          }
          .toString()

      step.updatePayload(
        Payload(
          args = args,
          imageBlob = imageBlob,
          previousImageBlob = previousImageBlob,
          semantics = semanticsInfo,
          error = null,
          historyLabel = systemLabel,
          previewRenderCount = previewRenderCount,
        )
      )

      // The current image comes first; listOfNotNull drops the previous image when there is none.
      val responseBlobs = listOfNotNull(imageBlob, previousImageBlob)
      step.setResponse(Response.success(responseJson, responseBlobs))
    }

    /**
     * Scans the whole trajectory for earlier successful renders of the same composable and
     * previewIndex and returns their highest count plus one. Example: earlier matching renders
     * with counts 1 and 2, plus a failed one, give 3. With no match the result is 1.
     */
    private fun computePreviewRenderCount(
      trajectory: Trajectory,
      currentStepId: String,
      composableName: String,
      previewIndex: Int,
    ): Int {
      var maxCount = 0
      for (step in trajectory.steps) {
        // The current step is skipped; its payload is still the placeholder.
        if (step.id != currentStepId && step is ToolCallStep) {
          if (step.toolName == "render_compose_preview") {
            // A payload of another type casts to null and is ignored.
            val payload = step.payload as? Payload
            // Renders without an image, such as error payloads, don't count, so failures never
            // raise the number.
            if (
              payload?.imageBlob != null &&
                payload.args.composableName == composableName &&
                payload.args.previewIndex == previewIndex
            ) {
              maxCount = maxOf(maxCount, payload.previewRenderCount)
            }
          }
        }
      }
      return maxCount + 1
    }

    /**
     * compilationDurationMs defaults to 0 for failures found before compiling starts, namely a
     * missing file or an AI-excluded file.
     */
    private fun reportError(
      step: MutableToolCallStep,
      renderError: RenderToolEvent.RenderError,
      errorMessage: String,
      executionStatus: ToolExecutionStatus,
      startTime: Long,
      compilationDurationMs: Long = 0L,
    ) {
      // Log failure.
      ComposeRendererUsageTracker.logEvent(
        isSuccess = false,
        renderError = renderError,
        compilationDurationMs = compilationDurationMs,
        totalLatencyMs = System.currentTimeMillis() - startTime,
      )

      // The error payload leaves previewRenderCount at its default and keeps no image, so
      // computePreviewRenderCount never counts it.
      step.updatePayload(
        Payload(
          args = args,
          imageBlob = null,
          previousImageBlob = null,
          semantics = null,
          error = errorMessage,
          historyLabel = null,
        )
      )
      // executionStatus lets the response tell a missing or excluded file apart from a general
      // render error.
      step.setResponse(Response.error(errorMessage, executionStatus))
    }
  }
}

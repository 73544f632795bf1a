/*
 * Resolves a batch of resource references for an agent step. The handler first posts a progress
 * payload. It then turns the context path into a virtual file, using the project base path for
 * relative paths. Next it calls AndroidResourceResolver.resolveBatch once for all references.
 * Finally it maps each requested reference, in request order, to values or an error and sets a
 * pretty-printed JSON success response. A context file that cannot be found ends the run with an
 * error response instead.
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
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A read-only tool that resolves Android resource references (eg. "@color/primary", "?attr/attr")
 * to their actual values.
 *
 * Usage:
 * ```kotlin
 * val tool = ResolveResourceTool()
 * ```
 */
@ToolDescription(
    summary = "Resolves Android resource references (@color/..., ?attr/...) to values.",
    description = "Looks up variations of a resource or theme attribute across configurations.",
    examples = [],
)
class ResolveResourceTool : Tool<ResolveResourceArgs> {
  override val name: String = "resolve_resource"

  override val isReadOnly: Boolean = true

  override val serializationId: String
    get() = "SimplePayload_ResolveResourceTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<ResolveResourceArgs>>
    get() = SimplePayload.serializer(ResolveResourceArgs.serializer())

  /**
   * Each call builds a fresh Handler bound to the given context and args.
   */
  override fun createHandler(context: ToolContext, args: ResolveResourceArgs): ToolHandler =
    Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: ResolveResourceArgs) :
    ToolHandler {
    override suspend fun run(step: MutableToolCallStep, unusedTrajectory: Trajectory) {
      val refs = args.references.joinToString(", ")
      step.updatePayload(
        SimplePayload(
          args,
          thinking = "Resolving resources: $refs",
          progressText = "Resolved resources: $refs",
        )
      )

      // Resolve file path if it is relative
      val contextFile = File(args.contextFile)
      // Example: "app/src/Main.kt" with base path "/proj" becomes "/proj/app/src/Main.kt"; an
      // absolute path, or a project without a base path, is used unchanged, and the null check
      // here is what backs the !! below.
      val resolvedIoFile =
        if (contextFile.isAbsolute || context.project.basePath == null) {
          contextFile
        } else {
          File(context.project.basePath!!, args.contextFile)
        }
      // The true argument asks VfsUtil to refresh, so a file present on disk but not yet known to
      // the virtual file system can still be found.
      val contextVirtualFile = VfsUtil.findFileByIoFile(resolvedIoFile, true)
      if (contextVirtualFile == null) {
        step.setResponse(
          Response.error(
            "Context file not found: ${resolvedIoFile.absolutePath}",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
        // Returning here skips resolution, so the error is the only response set on the step.
        return
      }

      // Resolve all references in one batch
      val batchResults =
        AndroidResourceResolver.resolveBatch(
          context.project,
          contextVirtualFile,
          args.references,
        )

      // Map each requested reference to its resolved values or error
      val resolvedResults =
        args.references.map { refUrl ->
          when (val result = batchResults[refUrl]) {
            is ResolveResult.Success ->
              ResolvedReference(reference = refUrl, values = result.resolvedValues)
            is ResolveResult.Error ->
              ResolvedReference(reference = refUrl, error = result.message)
            // A reference with no entry in the batch map is still reported, so the output has
            // exactly one entry per requested reference.
            null -> ResolvedReference(reference = refUrl, error = "Unknown error")
          }
        }

      val jsonResponse = jsonSerializer.encodeToString(ResolveResourceResponse(resolvedResults))
      step.setResponse(Response.success(jsonResponse))
    }
  }

  companion object {
    /**
     * Properties that are null or equal to their defaults are left out of the JSON.
     */
    private val jsonSerializer = Json {
      prettyPrint = true
      encodeDefaults = false
      explicitNulls = false
    }
  }
}

/*
 * Resolves a list of resource references for the agent. The handler first records the progress and
 * done messages. It then turns the context file path into an absolute path and looks it up. It
 * stops with an error if that file is missing. Otherwise it resolves each reference against that
 * file and returns every result as one JSON document.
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

@ToolDescription(
  summary = "Resolves Android resource references (@color/..., ?attr/...) to values.",
  description = "Looks up variations of a resource or theme attribute across configurations.",
  examples = [],
)
class ResolveResourceTool : Tool<ResolveResourceArgs> {

  override val name = "resolve_resource"

  override fun createHandler(context: ToolContext, args: ResolveResourceArgs): ToolHandler {
    return Handler(context, args)
  }

  override val isReadOnly: Boolean = true

  private class Handler(private val context: ToolContext, private val args: ResolveResourceArgs) :
    ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // For example, references "@color/primary" and "?attr/colorAccent" are shown as
      // "@color/primary, ?attr/colorAccent".
      val refsDisplay = args.references.joinToString(separator = ", ")
      step.updatePayload(
        SimplePayload(
          args = args,
          processingMessage = "Resolving resources: $refsDisplay",
          doneMessage = "Resolved resources: $refsDisplay",
        )
      )

      val contextFileIo = File(args.contextFile)
      val absoluteContextFile =
        if (!contextFileIo.isAbsolute && context.project.basePath != null) {
          File(context.project.basePath!!, args.contextFile)
        } else {
          contextFileIo
        }

      // Passing true refreshes the virtual file system if needed, so a file that was just written
      // on disk can still be found.
      val contextFile = VfsUtil.findFileByIoFile(absoluteContextFile, true)

      // A missing context file fails the whole call before any reference is resolved.
      if (contextFile == null) {
        step.setResponse(
          Response.error(
            "Context file not found: ${absoluteContextFile.absolutePath}",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
        return
      }

      // Each reference is resolved on its own, so one failure becomes an entry with an error
      // message while the others still report values. The output keeps the input order.
      val resolvedList =
        args.references.map { reference ->
          when (val result = AndroidResourceResolver.resolve(context.project, contextFile, reference)) {
            is ResolveResult.Success -> {
              ResolvedReference(reference = reference, resolvedValues = result.resolvedValues)
            }
            is ResolveResult.Error -> {
              ResolvedReference(reference = reference, error = result.message)
            }
          }
        }

      val response = ResolveResourceResponse(results = resolvedList)
      step.setResponse(Response.success(jsonSerializer.encodeToString(response)))
    }
  }

  companion object {
    /**
     * Properties left at their default values and null properties are left out of the output,
     * which is indented for readability.
     */
    private val jsonSerializer = Json {
      prettyPrint = true
      encodeDefaults = false
      explicitNulls = false
    }
  }

  override val serializationId: String
    get() = "SimplePayload_ResolveResourceTool_v1"

  /**
   * Encodes the same SimplePayload shape that run records on the step.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<ResolveResourceArgs>>
    get() = SimplePayload.serializer(ResolveResourceArgs.serializer())
}

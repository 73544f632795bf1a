/*
 * Looks up recorded iOS-to-Android asset mappings for the open project as a read-only agent tool
 * and returns them as JSON. The handler from createHandler first publishes a SimplePayload
 * carrying the arguments. It then takes the project's first content root, turns the optional
 * arguments into nullable filters and queries MigrationAssetRepository. Matches are encoded as a
 * JSON array of AssetMapping and returned as a success response. If there is no content root, the
 * step ends with an error response instead.
 */
package com.android.studio.ml.npa.import_.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.roots.ProjectRootManager
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@ToolDescription(
  summary = "Queries the asset mapping database to find Android resource IDs for iOS assets.",
  description = "Use this tool when porting source code from iOS to Android to figure out the " +
    "correct Android resource ID to use for a given iOS symbol (e.g., image name, color name, " +
    "or string key).",
  examples = [],
)
class QueryAssetMappingsTool : Tool<QueryAssetMappingsTool.Args> {

  override val name: String = "query_asset_mappings"
  override val isReadOnly: Boolean = true

  /**
   * Every field has a default, so callers may pass any subset; an empty string or UNDEFINED means
   * no filter, which the handler turns into null.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Optional symbol to search for in source name or android source ID")
    val symbol: String = "",
    @ToolArgument(description = "Optional resource type to filter by")
    val resourceType: AssetType = AssetType.UNDEFINED,
    @ToolArgument(description = "Optional source file path to filter by")
    val sourceFilePath: String = "",
    @ToolArgument(description = "Whether to ignore case in search")
    val ignoreCase: Boolean = true
  )

  override val serializationId: String = "SimplePayload_QueryAssetMappingsTool_v1"

  /**
   * A new serializer is built on each access; it wraps Args in SimplePayload, the same payload
   * type the handler passes to updatePayload.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>> get() {
    return SimplePayload.serializer(Args.serializer())
  }

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is set before any lookup, so the step still shows its arguments when the
        // root check below fails.
        step.updatePayload(
          SimplePayload(
            args = args,
            thinking = "Querying asset mappings for symbol ${args.symbol}",
            progressText = "Asset mappings queried.",
          )
        )

        // Only the first content root is searched; mappings stored under other roots of a
        // multi-root project are not found.
        val projectBaseDir = ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull()
        if (projectBaseDir == null) {
          step.setResponse(Response.error("Could not determine Android project root.", ToolExecutionStatus.ERROR_OCCURRED))
          return
        }

        val repository = MigrationAssetRepository(File(projectBaseDir.path))
        // Empty or undefined arguments disable the corresponding filter.
        val typeFilter = if (args.resourceType != AssetType.UNDEFINED) args.resourceType else null
        // For example, a symbol of "" becomes null and skips symbol matching, while "logo" is
        // passed on unchanged.
        val symbolFilter = args.symbol.takeIf { it.isNotEmpty() }
        val sourceFileFilter = args.sourceFilePath.takeIf { it.isNotEmpty() }

        val results = repository.queryMappings(
          symbol = symbolFilter,
          type = typeFilter,
          sourceFilePath = sourceFileFilter,
          ignoreCase = args.ignoreCase
        )
        
        // An empty result list encodes as "[]" and is still reported as success.
        val resultStr = Json.encodeToString(ListSerializer(AssetMapping.serializer()), results)
        step.setResponse(Response.success(resultStr))
      }
    }
  }
}

/*
 * Implements an agent tool that takes a layout XML path and returns, as JSON, the manifest files
 * and resource files found for it. The tool class supplies the name, the payload serializer and a
 * new Handler for each call. The Handler's run publishes a progress payload first, then turns the
 * requested type strings into ResourceType values and calls AndroidResourceLocator.locate. It ends
 * by setting either an error or a success response on the step, and any unparseable type name
 * stops the call before the lookup.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.resources.ResourceType
import com.android.studio.ml.designer.compose.preview.agents.AndroidResourceLocator
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

@ToolDescription(
  summary = "Finds the exact absolute file paths for the AndroidManifest.xml and resource files (themes, colors, dimens, attrs) for a given layout XML file.",
  description = "Finds the exact absolute file paths for the AndroidManifest.xml and resource files (themes, colors, dimens, attrs) for a given layout XML file. This tool is the preferred way to discover Android resources and manifests—use it instead of generic file searches. By default, AAR dependencies are ignored to save tokens; set ignoreDependencies=false to include them.",
  instructions = "Pass the absolute path to the layout XML file you are converting. Parse the returned JSON to find the absolute paths to manifests, themes.xml, and other resources. This tool is the preferred method to discover resource files; avoid falling back to generic file searches. IMPORTANT: To avoid token limits, resourceTypes defaults to ['STYLE', 'COLOR', 'DIMEN', 'ATTR'] and ignoreDependencies defaults to true.",
  examples = ["locate_android_resources(layoutXmlPath = \"/path/to/app/src/main/res/layout/my_layout.xml\")"]
)
@ToolResult(description = "A JSON object containing paths to manifests, themes.xml, and other resources.")
class LocateAndroidResourcesTool : Tool<LocateAndroidResourcesToolArgs> {
  override val name: String = "locate_android_resources"

  override val isReadOnly: Boolean = true

  /**
   * Identifies how this tool's call payloads are stored, so it should stay stable once payloads
   * have been saved under it.
   */
  override val serializationId: String
    get() = "SimplePayload_LocateAndroidResourcesTool_v1"

  /**
   * Wraps the argument serializer in SimplePayload, matching the SimplePayload that run writes
   * with updatePayload.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<LocateAndroidResourcesToolArgs>>
    get() = SimplePayload.serializer(LocateAndroidResourcesToolArgs.serializer())

  /**
   * Each call gets its own Handler, which holds that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: LocateAndroidResourcesToolArgs): ToolHandler = Handler(context, args)

  private class Handler(
    private val context: ToolContext,
    private val args: LocateAndroidResourcesToolArgs
  ) : ToolHandler {
    // Accepts the enum name as given or with a trailing "S" removed; returns null if neither matches.
    private fun parseResourceType(typeStr: String): ResourceType? {
      // Locale.US keeps uppercasing independent of the user's locale, so the result can match the
      // enum constant names.
      val upper = typeStr.trim().uppercase(Locale.US)
      // "PLURAL" needs a special case because it has no trailing S to drop, and the constant is
      // PLURALS.
      if (upper == "PLURAL") return ResourceType.PLURALS
      val singular = if (upper.endsWith("S")) upper.dropLast(1) else upper
      // The exact name is tried first, so constants that really end in S, such as PLURALS, still
      // resolve. For example, "colors" becomes "COLORS", which fails, and then "COLOR" matches.
      return try { ResourceType.valueOf(upper) } catch (e: IllegalArgumentException) {
        try { ResourceType.valueOf(singular) } catch (e: IllegalArgumentException) { null }
      }
    }

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val name = File(args.layoutXmlPath).name
      // The progress payload is set before any validation, so it appears even when the call later
      // fails.
      step.updatePayload(
        SimplePayload(
          args,
          thinking = "Locating resources for ${name}",
          progressText = "Located resources for ${name}",
        )
      )
      val project = context.project
      val layoutXmlPath = args.layoutXmlPath
      // An empty list selects the locator's default types rather than meaning "no types".
      val types = if (args.resourceTypes.isEmpty()) {
        AndroidResourceLocator.DEFAULT_RESOURCE_TYPES
      } else {
        val parsedTypesMap = args.resourceTypes.associateWith { parseResourceType(it) }
        // Every unparseable entry is collected, so a single error can report all of them at once.
        val invalidTypes = parsedTypesMap.filterValues { it == null }.keys
        if (invalidTypes.isNotEmpty()) {
          step.setResponse(
            Response.error(
              "Invalid resourceTypes provided: $invalidTypes. Valid resourceTypes must match Android ResourceType enum names (e.g. 'STYLE', 'COLOR', 'DIMEN', 'ATTR', 'LAYOUT', 'DRAWABLE', 'ANIM', 'PLURALS', 'STRING').",
              ToolExecutionStatus.ERROR_OCCURRED
            )
          )
          // Returning here skips the lookup entirely and leaves the error response as the step's
          // result.
          return
        }
        // The set merges spellings that parse to the same type, so "color" and "COLORS" both
        // become one COLOR entry.
        parsedTypesMap.values.filterNotNull().toSet()
      }

      when (val result = AndroidResourceLocator.locate(project, layoutXmlPath, types, args.ignoreDependencies)) {
        is AndroidResourceLocator.LocatorResult.Error -> {
          step.setResponse(Response.error(result.message, ToolExecutionStatus.ERROR_OCCURRED))
        }
        is AndroidResourceLocator.LocatorResult.Success -> {
          val jsonOutput = buildJsonObject {
            put("manifestFiles", JsonArray(result.manifestFiles.map { JsonPrimitive(it) }))
            // Beside "manifestFiles", the JSON gets one key per entry in result.resources, and
            // each key holds that entry's items serialized as ResourceItemData.
            for ((type, items) in result.resources) {
              put(type, JsonArray(items.map { Json.encodeToJsonElement(ResourceItemData.serializer(), it) }))
            }
          }.toString()

          step.setResponse(Response.success(jsonOutput))
        }
      }
    }
  }
}

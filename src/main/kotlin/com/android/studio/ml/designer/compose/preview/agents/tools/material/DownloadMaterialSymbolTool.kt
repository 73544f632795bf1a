/*
 * Downloads a Material Symbol as SVG and turns it into code. The handler pulls the d attribute of
 * each path element from the SVG, normalises the colour to an eight-digit ARGB hex string, and
 * builds either a Compose ImageVector property or a VectorDrawable XML file on a fixed 24 by 24
 * viewport. A download failure becomes an error response.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The name and settings are meant to be passed on unchanged from find_material_symbols_tool's
 * answer.
 */
@Serializable
data class DownloadMaterialSymbolArgs(
  @ToolArgument(description = "The symbol's name, as find_material_symbols_tool returned it.") val name: String,
  @ToolArgument(description = "The symbol's settings, as find_material_symbols_tool returned them.") val settings: String? = null,
  @ToolArgument(description = "The fill colour as #RRGGBB or #AARRGGBB; black if absent.") val color: String? = null,
  @ToolArgument(description = "\"kotlin\" for an ImageVector, \"xml\" for a VectorDrawable.") val format: String = "kotlin",
)

@ToolDescription(
  summary = "Downloads a Material Symbol as Kotlin (ImageVector) or XML (VectorDrawable) code",
  description = "Downloads the named Material Symbol and answers its definition as code to use verbatim.",
)
@ToolResult(description = "The symbol as an ImageVector property or a VectorDrawable file.")
class DownloadMaterialSymbolTool : Tool<DownloadMaterialSymbolArgs> {
  override val name = "download_material_symbol_tool"
  override val serializationId = "SimplePayload_DownloadMaterialSymbolTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<DownloadMaterialSymbolArgs>> =
    SimplePayload.serializer(DownloadMaterialSymbolArgs.serializer())

  override fun createHandler(context: ToolContext, args: DownloadMaterialSymbolArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SimplePayload(args, ToolIconEnum.IMAGE, "Downloading ${args.name}", "Downloaded ${args.name}"))
        // Any exception from the download becomes an error response carrying its message.
        val svg = try {
          downloadMaterialSymbolSvg(args.name, args.settings)
        } catch (e: Exception) {
          return step.setResponse(Response.error("Could not download ${args.name}: ${e.message}"))
        }
        // Takes the d attribute of each path element, in document order. The attribute must follow
        // whitespace and be in double quotes; other shapes such as circle are not read, and an SVG
        // with no match gives a vector with no paths.
        val paths = Regex("""<path[^>]*\sd="([^"]+)"""").findAll(svg).map { it.groupValues[1] }.toList()
        // For example, "#1a73e8" becomes "1A73E8" with "FF" added in front; an eight-digit value
        // keeps its own alpha, and no colour gives opaque black. Lengths other than six are passed
        // through unchanged.
        val argb = args.color?.trim()?.removePrefix("#")?.let { if (it.length == 6) "FF$it" else it }?.uppercase() ?: "FF000000"
        // The format check ignores case, and any value other than xml gives Kotlin.
        step.setResponse(Response.success(if (args.format.equals("xml", true)) vectorDrawable(paths, argb) else imageVector(args.name, paths, argb)))
      }
    }

  private fun imageVector(name: String, paths: List<String>, argb: String): String {
    // The property name is the symbol name in PascalCase: "arrow_back" becomes "ArrowBack".
    val property = name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }
    return buildString {
      append("import androidx.compose.ui.graphics.Color\nimport androidx.compose.ui.graphics.SolidColor\n")
      append("import androidx.compose.ui.graphics.vector.ImageVector\nimport androidx.compose.ui.graphics.vector.addPathNodes\nimport androidx.compose.ui.unit.dp\n\n")
      append("val $property: ImageVector =\n  ImageVector.Builder(name = \"$name\", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)\n")
      // The ARGB string becomes a hex literal, so Color(0xFF1A73E8) carries the alpha in its top
      // byte.
      paths.forEach { append("    .addPath(pathData = addPathNodes(\"$it\"), fill = SolidColor(Color(0x$argb)))\n") }
      append("    .build()\n")
    }
  }

  /**
   * Every path gets the same fill colour, with the same 24dp size and 24-unit viewport as the
   * Kotlin form.
   */
  private fun vectorDrawable(paths: List<String>, argb: String): String = buildString {
    append("<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n    android:width=\"24dp\" android:height=\"24dp\"\n")
    append("    android:viewportWidth=\"24\" android:viewportHeight=\"24\">\n")
    paths.forEach { append("  <path android:fillColor=\"#$argb\" android:pathData=\"$it\"/>\n") }
    append("</vector>\n")
  }
}

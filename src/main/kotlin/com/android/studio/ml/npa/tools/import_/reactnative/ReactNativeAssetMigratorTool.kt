/*
 * Migrates a React Native project's files. migrate visits the project folder and each subpackage
 * folder that ReactNativeWorkspaceUtils finds. For each folder it collects the files under the
 * fixed asset folders and the brand images its app.json names. It hands each to one AssetCopier
 * shared by all roots, with a path relative to its root, a base name and a scale read from an @Nx
 * suffix. The handler answers the copier's result as JSON.
 */
package com.android.studio.ml.npa.tools.import_.reactnative

import com.android.studio.ml.npa.tools.ReactNativeWorkspaceUtils
import com.android.studio.ml.npa.tools.import_.common.AssetCopier
import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.android.studio.ml.npa.tools.import_.common.MigratedAssets
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Migrates a React Native project's images, fonts and other assets to Android resources.",
  description = "Looks in the asset folders (assets, src/assets, app/assets) of the project and of its workspace's mobile packages, and " +
    "in the brand images app.json names (icon, splash, adaptive icon): images go to the drawable folder of their scale (`@2x` xhdpi, " +
    "`@3x` xxhdpi), fonts to res/font, other files to app/src/main/assets. Each image is recorded under the path the code requires it by, " +
    "so `query_asset_mappings` finds its resource id.",
)
@ToolResult(description = "JSON with the drawables, fonts and raw assets written.")
class ReactNativeAssetMigratorTool : Tool<ReactNativeAssetMigratorTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the React Native project's folder (the workspace root in a monorepo).")
    val sourceProjectPath: String,
    @ToolArgument(description = "Optional absolute path to the target Android project (default: the open project).")
    val targetProjectPath: String = "",
  )

  override val name = "migrate_react_native_assets"
  override val serializationId = "SimplePayload_ReactNativeAssetMigratorTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Migrating React Native assets of ${args.sourceProjectPath}", "React Native assets migrated.") {
      val result = migrate(File(args.sourceProjectPath), ImportedResourceWriter.targetRoot(args.targetProjectPath, context.project))
      ImportedResourceWriter.json.encodeToString(MigratedAssets.serializer(), result)
    }

  internal suspend fun migrate(source: File, targetRoot: File): MigratedAssets {
    require(source.isDirectory) { "No project folder at $source" }
    val copier = AssetCopier(targetRoot)
    for (root in listOf(source) + ReactNativeWorkspaceUtils.findSubpackageDirectories(source)) {
      val brand = brandImages(root)
      // onEnter prunes every node_modules folder, so nothing under one is walked.
      val assets = ASSET_FOLDERS.map { File(root, it) }.filter { it.isDirectory }
        .flatMap { folder -> folder.walkTopDown().onEnter { it.name != "node_modules" }.filter { it.isFile }.toList() }
      for (asset in (assets + brand.keys).distinct().sortedBy { it.path }) {
        val scale = SCALE.find(asset.nameWithoutExtension)
        // A brand image takes its fixed name; any other file drops the suffix, so logo@3x becomes
        // logo and lands beside its siblings in another density folder.
        val baseName = brand[asset] ?: asset.nameWithoutExtension.removeSuffix(scale?.value.orEmpty())
        copier.copy(asset, asset.relativeTo(root).invariantSeparatorsPath, baseName, scale?.groupValues?.get(1)?.toDouble() ?: 0.0)
      }
    }
    // No strings are migrated here, so the result's string map is empty.
    return copier.result()
  }

  /** The brand images that app.json names (the Expo icon, splash and adaptive icon), each with its resource name. */
  private fun brandImages(root: File): Map<File, String> {
    val appJson = File(root, "app.json").takeIf { it.isFile } ?: return emptyMap()
    val json = JsonParser.parseString(appJson.readText()).asJsonObject
    // An Expo app.json nests its settings under expo; otherwise the top level is read.
    val expo = json.getAsJsonObject("expo") ?: json
    // at follows the keys and gives null when a step isn't an object or the last value isn't a
    // primitive.
    fun at(vararg path: String): String? =
      path.fold<String, JsonElement?>(expo) { element, key -> element?.takeIf { it.isJsonObject }?.asJsonObject?.get(key) }?.takeIf { it.isJsonPrimitive }?.asString
    return listOf(
      "app_icon" to at("icon"),
      "splash" to at("splash", "image"),
      "ic_launcher_foreground" to at("android", "adaptiveIcon", "foregroundImage"),
    ).mapNotNull { (name, path) -> path?.let { File(root, it).normalize() }?.takeIf { it.isFile }?.to(name) }.toMap()
  }

  private companion object {
    val ASSET_FOLDERS = listOf("assets", "src/assets", "app/assets")
    val SCALE = Regex("""@(\d(?:\.\d+)?)x$""")
  }
}

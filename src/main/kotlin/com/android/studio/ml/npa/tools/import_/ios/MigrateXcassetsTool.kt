/*
 * Migrates an Xcode asset catalog. migrate walks each .imageset and .colorset folder and reads its
 * Contents.json. It copies an image set's bitmaps straight into density drawable folders and
 * gathers each color set's hex values per values folder. The gathered colors are merged into
 * colors.xml only after the walk, once per folder. Migrated images, and colors with a default
 * value, are recorded in a MigrationAssetRepository under the set's name, and the handler answers
 * the Result as JSON.
 */
package com.android.studio.ml.npa.tools.import_.ios

import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.android.studio.ml.npa.tools.import_.common.AndroidResourceMigrationUtils
import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import java.io.File
import kotlin.math.roundToInt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@ToolDescription(
  summary = "Migrates an iOS asset catalog (.xcassets) to Android resources: image sets to drawables, color sets to colors.",
  description = "Copies each image set's bitmaps into the drawable folder of its scale (1x mdpi, 2x xhdpi, 3x xxhdpi; dark appearances into " +
    "drawable-night-*) and writes each color set into values/colors.xml (dark appearances into values-night), under sanitized resource names. " +
    "Each migrated asset is recorded, so `query_asset_mappings` finds its Android resource id.",
)
@ToolResult(description = "JSON with the drawables and colors written and the assets skipped.")
class MigrateXcassetsTool : Tool<MigrateXcassetsTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the .xcassets folder.")
    val xcassetsPath: String,
    @ToolArgument(description = "Optional absolute path to the target Android project (default: the open project).")
    val targetProjectPath: String = "",
  )

  @Serializable
  data class Result(val drawables: List<String>, val colors: List<String>, val skipped: List<String>)

  override val name = "migrate_xcassets"
  override val serializationId = "SimplePayload_MigrateXcassetsTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Migrating ${File(args.xcassetsPath).name}", "Asset catalog migrated.") {
      val result = migrate(File(args.xcassetsPath), ImportedResourceWriter.targetRoot(args.targetProjectPath, context.project))
      ImportedResourceWriter.json.encodeToString(Result.serializer(), result)
    }

  internal suspend fun migrate(catalog: File, targetRoot: File): Result {
    require(catalog.isDirectory) { "No asset catalog at $catalog" }
    val res = ImportedResourceWriter.resDir(targetRoot)
    val repository = MigrationAssetRepository(targetRoot)
    val drawables = mutableListOf<String>()
    val colors = mutableMapOf<String, MutableMap<String, String>>()
    val skipped = mutableListOf<String>()
    // Sets are found at any depth, including inside group folders, and are taken in path order.
    for (set in catalog.walkTopDown().filter { it.isDirectory && it.extension in setOf("imageset", "colorset") }.sortedBy { it.path }) {
      // A set without Contents.json is passed over with no entry in skipped.
      val contents = File(set, "Contents.json").takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()).jsonObject } ?: continue
      val symbol = set.nameWithoutExtension
      val name = AndroidResourceMigrationUtils.sanitizeResourceName(symbol)
      if (set.extension == "imageset") {
        val images = contents["images"]?.jsonArray.orEmpty().map { it.jsonObject }.filter { it.string("filename") != null }
        val bitmaps = images.filter { File(set, it.string("filename")!!).extension.lowercase() in BITMAPS }
        if (bitmaps.isEmpty()) {
          // An image set whose files are all non-bitmaps, or that names no file at all, is listed
          // here instead of copied.
          skipped += "$symbol: ${images.joinToString { it.string("filename")!! }.ifEmpty { "no image" }} (convert to a vector drawable)"
          continue
        }
        for (image in bitmaps) {
          // A scale of 2x gives 2.0 and drawable-xhdpi; a missing or unreadable scale gives 0.0
          // and the plain drawable folder.
          val folder = ImportedResourceWriter.drawableFolder(image.string("scale")?.removeSuffix("x")?.toDoubleOrNull() ?: 0.0)
          // A dark image goes to the night form of its folder: drawable-xhdpi becomes
          // drawable-night-xhdpi.
          ImportedResourceWriter.copyResource(File(set, image.string("filename")!!), res, if (isDark(image)) folder.replaceFirst("drawable", "drawable-night") else folder, name)
        }
        drawables += name
        repository.addMapping(symbol, AssetType.IMAGE, "R.drawable.$name", set.path)
      } else {
        for (entry in contents["colors"]?.jsonArray.orEmpty().map { it.jsonObject }) {
          // Null when the entry has no components or lacks any of the four channels.
          val hex = entry["color"]?.jsonObject?.get("components")?.jsonObject?.let(::toHex)
          if (hex == null) {
            skipped += "$symbol: a system or named color"
            continue
          }
          // High-contrast variants are dropped without a skipped entry.
          if (entry["appearances"]?.jsonArray.orEmpty().any { it.jsonObject.string("appearance") == "contrast" }) continue
          // A later entry for the same folder and name replaces an earlier one.
          colors.getOrPut(if (isDark(entry)) "values-night" else "values") { mutableMapOf() }[name] = hex
        }
        // A set with only a dark value is written to values-night but not recorded.
        if (colors["values"]?.containsKey(name) == true) repository.addMapping(symbol, AssetType.COLOR, "R.color.$name", set.path)
      }
    }
    // mergeValues keeps names already in colors.xml, so a rerun leaves their existing values
    // unchanged.
    colors.forEach { (folder, entries) -> ImportedResourceWriter.mergeValues(res, folder, "colors.xml", "color", entries) }
    // The reported colors are the default folder's names, including any that colors.xml already
    // had.
    return Result(drawables, colors["values"]?.keys?.toList().orEmpty(), skipped)
  }

  /** `#AARRGGBB` from a color's components, each a fraction (`0.5`), a hex byte (`0x7F`) or a byte (`127`). */
  internal fun toHex(components: JsonObject): String? {
    val values = listOf("alpha", "red", "green", "blue").map { key ->
      val text = components[key]?.jsonPrimitive?.content ?: return null
      when {
        text.startsWith("0x", true) -> text.substring(2).toInt(16)
        // A value with a dot, or one up to 1, is a fraction: 0.5 gives 128 after rounding, and 1
        // gives 255, so an integer 1 counts as a fraction.
        text.contains('.') || text.toDouble() <= 1.0 -> (text.toDouble() * 255).roundToInt()
        else -> text.toInt()
      }
    }
    // Each channel is clamped to 0..255 and written as two hex digits, in alpha, red, green, blue
    // order: alpha 1.0, red 0x7F, green 0.5 and blue 64 give #FF7F8040.
    return values.joinToString("", "#") { "%02X".format(it.coerceIn(0, 255)) }
  }

  /**
   * Any appearance with the value dark makes the entry dark; everything else is the default.
   */
  private fun isDark(entry: JsonObject) = entry["appearances"]?.jsonArray.orEmpty().any { it.jsonObject.string("value") == "dark" }

  private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

  private companion object {
    val BITMAPS = setOf("png", "jpg", "jpeg", "webp", "gif")
  }
}

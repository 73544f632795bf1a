/*
 * Migrates a Flutter project's assets and ARB messages into an Android project. migrate reads the
 * top-level flutter: section of pubspec.yaml through declaredAssets. It expands each declared file
 * or folder into its files and resolution variants and hands each to one AssetCopier. migrateArb
 * then writes the ARB messages, converted by toAndroidText, into strings.xml under the copier's
 * res folder and records keys in the copier's repository, so the copier must exist before that
 * pass. createHandler runs migrate through ImportedResourceWriter.handler and answers the result
 * as JSON.
 */
package com.android.studio.ml.npa.tools.import_.flutter

import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.android.studio.ml.npa.tools.import_.common.AndroidResourceMigrationUtils
import com.android.studio.ml.npa.tools.import_.common.AssetCopier
import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.android.studio.ml.npa.tools.import_.common.MigratedAssets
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

@ToolDescription(
  summary = "Migrates a Flutter project's assets, fonts and ARB localizations to Android resources.",
  description = "Reads the `flutter:` section of pubspec.yaml: declared images go to the drawable folders (resolution variants such as " +
    "`2.0x/` to their density), fonts to res/font, other assets to app/src/main/assets; the ARB files of lib/l10n (or l10n.yaml's arb-dir) " +
    "become strings.xml per language, `{name}` placeholders as `%1\$s`. Each image and string is recorded, so `query_asset_mappings` finds its resource id.",
)
@ToolResult(description = "JSON with the drawables, fonts, raw assets and strings written.")
class FlutterAssetMigratorTool : Tool<FlutterAssetMigratorTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the Flutter project's folder (holding pubspec.yaml).")
    val sourceProjectPath: String,
    @ToolArgument(description = "Optional absolute path to the target Android project (default: the open project).")
    val targetProjectPath: String = "",
  )

  override val name = "migrate_flutter_assets"
  override val serializationId = "SimplePayload_FlutterAssetMigratorTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Migrating Flutter assets of ${args.sourceProjectPath}", "Flutter assets migrated.") {
      val result = migrate(File(args.sourceProjectPath), ImportedResourceWriter.targetRoot(args.targetProjectPath, context.project))
      ImportedResourceWriter.json.encodeToString(MigratedAssets.serializer(), result)
    }

  internal suspend fun migrate(source: File, targetRoot: File): MigratedAssets {
    // A missing pubspec.yaml throws here, and the handler turns that into an error response.
    val pubspec = File(source, "pubspec.yaml").takeIf { it.isFile } ?: error("No pubspec.yaml in $source")
    val copier = AssetCopier(targetRoot)
    for (declared in declaredAssets(pubspec.readText())) {
      // For a single file, a sibling variant folder contributes its file of the same name:
      // assets/logo.png also brings assets/2.0x/logo.png and assets/3.0x/logo.png, and variant
      // paths that don't exist drop out at the isFile filter.
      val file = File(source, declared)
      // A folder declares the files directly in it and their resolution variants (2.0x/, 3.0x/).
      val files = if (file.isDirectory) file.listFiles().orEmpty().flatMap { if (it.isDirectory && VARIANT.matches(it.name)) it.listFiles().orEmpty().toList() else listOf(it) }
        else listOf(file) + file.parentFile?.listFiles().orEmpty().filter { it.isDirectory && VARIANT.matches(it.name) }.map { File(it, file.name) }
      for (asset in files.filter { it.isFile }.sortedBy { it.path }) {
        // A parent folder named like 2.0x or 3x gives the scale 2.0 or 3.0; any other parent gives
        // 0.0, which means the plain drawable folder.
        val variant = VARIANT.matchEntire(asset.parentFile.name)?.groupValues?.get(1)?.toDouble()
        // A variant is recorded under the path of its 1x file, so assets/2.0x/logo.png maps to
        // assets/logo.png.
        val path = (if (variant != null) File(asset.parentFile.parentFile, asset.name) else asset).relativeTo(source).invariantSeparatorsPath
        copier.copy(asset, path, asset.nameWithoutExtension, variant ?: 0.0)
      }
    }
    return copier.result(migrateArb(source, copier.res, copier.repository))
  }

  /** The asset and font paths that pubspec.yaml's top-level `flutter:` section declares. */
  internal fun declaredAssets(pubspec: String): List<String> {
    // Only a line that is exactly flutter: from its first column opens the section, so an indented
    // flutter: under dependencies does not. The section ends at the first line that is neither
    // blank, indented nor a comment.
    val section = pubspec.lines().dropWhile { it.trimEnd() != "flutter:" }.drop(1).takeWhile { it.isBlank() || it.startsWith(" ") || it.startsWith("#") }
    var inAssets = false
    val paths = mutableListOf<String>()
    // Trailing comments and indentation go: "    - assets/images/ # logos" becomes "-
    // assets/images/".
    for (line in section.map { it.substringBefore(" #").trim() }) {
      val item = line.removePrefix("- ")
      when {
        item.startsWith("asset:") -> paths += item.removePrefix("asset:").trim().trim('"', '\'')
        // Any other key line, such as fonts: or a family: item, ends an assets list; only assets:
        // itself starts one.
        line.endsWith(":") || item.startsWith("family:") -> inAssets = line == "assets:"
        inAssets && line.startsWith("- ") -> paths += item.trim().trim('"', '\'')
      }
    }
    return paths
  }

  /** Writes the messages of the ARB files into strings.xml per language; the number written per values folder. */
  private suspend fun migrateArb(source: File, res: File, repository: MigrationAssetRepository): Map<String, Int> {
    // Each l10n.yaml line becomes a key and the text after its first colon; a line without a colon
    // maps to an empty value, and a later duplicate key replaces an earlier one.
    val config = File(source, "l10n.yaml").takeIf { it.isFile }?.readLines().orEmpty().associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
    val template = config["template-arb-file"] ?: "app_en.arb"
    val arbFiles = File(source, config["arb-dir"] ?: "lib/l10n").listFiles { f -> f.extension == "arb" }.orEmpty().sortedBy { it.name }
    val written = sortedMapOf<String, Int>()
    for (arb in arbFiles) {
      val messages = Json.parseToJsonElement(arb.readText()).jsonObject
      // Without @@locale, the text after the file name's first underscore is the locale:
      // app_pt_BR.arb gives pt_BR and so values-pt-rBR.
      val locale = (messages["@@locale"] as? JsonPrimitive)?.content ?: arb.nameWithoutExtension.substringAfter('_', "")
      // The template file always fills the default folder, whatever its locale.
      val folder = if (arb.name == template) "values" else ImportedResourceWriter.valuesFolder(locale)
      val entries = messages.filter { !it.key.startsWith("@") && it.value is JsonPrimitive }
        .map { (key, value) -> key to toAndroidText((value as JsonPrimitive).content) }.toMap()
      val names = entries.mapKeys { AndroidResourceMigrationUtils.sanitizeResourceName(it.key, "str_") }
      // Several ARB files can map to one folder, so the counts add up; only names that strings.xml
      // didn't have yet are counted.
      written[folder] = (written[folder] ?: 0) + ImportedResourceWriter.mergeValues(res, folder, "strings.xml", "string", names).size
      if (folder == "values") entries.keys.forEach { repository.addMapping(it, AssetType.STRING, "R.string.${AndroidResourceMigrationUtils.sanitizeResourceName(it, "str_")}", arb.path) }
    }
    return written
  }

  /** An ARB message as an Android string: escaped, each `{name}` placeholder numbered in order of first use (`%1$s`). */
  internal fun toAndroidText(message: String): String {
    val order = PLACEHOLDER.findAll(message).map { it.groupValues[1] }.distinct().toList()
    // For example "{n} of {total}, {n} left" becomes "%1$s of %2$s, %1$s left"; the markers are
    // put in after escaping.
    return AndroidResourceMigrationUtils.escapeXml(message).replace(PLACEHOLDER) { "%${order.indexOf(it.groupValues[1]) + 1}\$s" }
  }

  private companion object {
    val VARIANT = Regex("""(\d+(?:\.\d+)?)x""")
    val PLACEHOLDER = Regex("""\{(\w+)\}""")
  }
}

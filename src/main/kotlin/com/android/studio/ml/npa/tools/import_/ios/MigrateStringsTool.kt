/*
 * Converts iOS localized strings into Android string resources. .strings files come from .lproj
 * folders and .xcstrings catalogs from anywhere under the given path, and each key is written into
 * the strings.xml of its language's values folder. migrate first gathers every found file into one
 * language-to-key-to-text map, with parseStrings or parseCatalog depending on the file type, and
 * later files overwrite earlier ones for the same key. It then writes each language through
 * ImportedResourceWriter.mergeValues, converting texts with toAndroidText, and records the default
 * language's keys in the MigrationAssetRepository. The handler returns the written counts per
 * folder as JSON.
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The agent reads this text. The placeholder and escaping behaviour it describes comes from
 * toAndroidText.
 */
@ToolDescription(
  summary = "Migrates iOS localized strings (.strings files in .lproj folders, or a .xcstrings catalog) to Android string resources.",
  description = "Writes each key into strings.xml of the values folder of its language (Base and English into the default one), under a " +
    "sanitized resource name, with XML escaped and `%@` placeholders turned into `%s`; keys already in the file stay as they are. " +
    "Each migrated key is recorded, so `query_asset_mappings` finds its Android resource id.",
)
@ToolResult(description = "JSON with the number of strings written per values folder.")
class MigrateStringsTool : Tool<MigrateStringsTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to a .strings or .xcstrings file, or to a folder searched for them (such as the iOS project's folder).")
    val stringsPath: String,
    @ToolArgument(description = "Optional absolute path to the target Android project (default: the open project).")
    val targetProjectPath: String = "",
  )

  override val name = "migrate_strings"
  override val serializationId = "SimplePayload_MigrateStringsTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Migrating strings of ${args.stringsPath}", "Strings migrated.") {
      val written = migrate(File(args.stringsPath), ImportedResourceWriter.targetRoot(args.targetProjectPath, context.project))
      // The result is a plain folder-to-count map, serialized with the default Json.
      Json.encodeToString(written)
    }

  /** Writes the strings found at [source]; the number written per values folder. */
  internal suspend fun migrate(source: File, targetRoot: File): Map<String, Int> {
    // walkTopDown also yields source itself when it is a single file. Any path that has a Pods
    // folder among its segments is left out, which excludes CocoaPods' bundled strings.
    val files = source.walkTopDown().filter { it.isFile && it.extension in setOf("strings", "xcstrings") && "Pods" !in it.path.split(File.separatorChar) }
    // language (null for the default) -> key -> text
    val byLanguage = mutableMapOf<String?, MutableMap<String, String>>()
    // The files are sorted, so the order in which later files overwrite earlier keys is the same
    // on every run.
    for (file in files.sortedBy { it.path }) {
      if (file.extension == "strings") {
        // en.lproj gives en and Base.lproj gives Base. A .strings file outside an .lproj folder
        // gives null, the default language.
        val language = file.parentFile.name.takeIf { it.endsWith(".lproj") }?.removeSuffix(".lproj")
        byLanguage.getOrPut(language) { linkedMapOf() }.putAll(parseStrings(readStringsFile(file)))
      } else {
        // The languages of a catalog merge into the same map as .strings files, so a catalog and
        // an .lproj file for one language combine.
        parseCatalog(file.readText()).forEach { (language, strings) -> byLanguage.getOrPut(language) { linkedMapOf() }.putAll(strings) }
      }
    }
    val res = ImportedResourceWriter.resDir(targetRoot)
    val repository = MigrationAssetRepository(targetRoot)
    val written = sortedMapOf<String, Int>()
    for ((language, strings) in byLanguage) {
      val folder = ImportedResourceWriter.valuesFolder(language)
      // Keys are sanitized with the str_ prefix argument. If two keys sanitize to the same name,
      // the later one's text is kept.
      val entries = strings.entries.associate { (key, text) -> AndroidResourceMigrationUtils.sanitizeResourceName(key, "str_") to toAndroidText(text) }
      // Counts are summed in case several languages resolve to the same folder.
      written[folder] = (written[folder] ?: 0) + ImportedResourceWriter.mergeValues(res, folder, "strings.xml", "string", entries).size
      // Only the default folder's keys are recorded. Each mapping names source, the path that was
      // passed in, not the individual file.
      if (folder == "values") strings.keys.forEach { repository.addMapping(it, AssetType.STRING, "R.string.${AndroidResourceMigrationUtils.sanitizeResourceName(it, "str_")}", source.path) }
    }
    return written
  }

  /** The keys and texts of a .strings file (`"key" = "text";`, comments left out), escapes resolved. */
  internal fun parseStrings(text: String): Map<String, String> =
    ENTRY.findAll(text.replace(BLOCK_COMMENT, "")).associate { unescape(it.groupValues[1]) to unescape(it.groupValues[2]) }

  /** The texts of a string catalog by language (the source language as the default), each key to its text. */
  private fun parseCatalog(text: String): Map<String?, Map<String, String>> {
    // The top level must be a JSON object. A malformed catalog makes parsing throw, which ends the
    // migration.
    val catalog = Json.parseToJsonElement(text).jsonObject
    val sourceLanguage = catalog["sourceLanguage"]?.jsonPrimitive?.content
    val result = mutableMapOf<String?, MutableMap<String, String>>()
    catalog["strings"]?.jsonObject?.forEach { (key, entry) ->
      val localizations = (entry as? JsonObject)?.get("localizations") as? JsonObject
      // A key without localizations uses the key itself as its default text.
      if (localizations == null) result.getOrPut(null) { linkedMapOf() }[key] = key
      localizations?.forEach { (language, localization) ->
        val value = (localization as? JsonObject)?.get("stringUnit")?.jsonObject?.get("value")?.jsonPrimitive?.content
        // The source language is stored under null so that it reaches the default values folder.
        // Every other language keeps its code.
        if (value != null) result.getOrPut(language.takeUnless { it == sourceLanguage }) { linkedMapOf() }[key] = value
      }
    }
    return result
  }

  /**
   * \n becomes a newline, \" a quote and \\ a backslash, in that order. Other escapes stay as they
   * are.
   */
  private fun unescape(text: String): String = text.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\")

  /** The text of a .strings file, read as UTF-16 when it starts with a UTF-16 byte order mark, else as UTF-8. */
  private fun readStringsFile(file: File): String {
    val bytes = file.readBytes()
    // FF FE and FE FF are the little-endian and big-endian UTF-16 byte order marks. The UTF_16
    // charset reads the mark to choose the byte order.
    val utf16 = bytes.size >= 2 &&
      ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) || (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()))
    return if (utf16) String(bytes, Charsets.UTF_16) else String(bytes, Charsets.UTF_8)
  }

  /** The text as an Android string resource holds it: escaped, with iOS's object placeholders (`%@`, `%1$@`) as `%s`. */
  internal fun toAndroidText(text: String): String = AndroidResourceMigrationUtils.escapeXml(text.replace(PLACEHOLDER, "%$1s"))

  private companion object {
    // Each side is a quoted string in which a backslash escapes the next character, so escaped
    // quotes do not end the string. Spaces around = and before ; are allowed.
    val ENTRY = Regex(""""((?:[^"\\]|\\.)*)"\s*=\s*"((?:[^"\\]|\\.)*)"\s*;""")
    val BLOCK_COMMENT = Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL)
    val PLACEHOLDER = Regex("""%(\d+\$)?@""")
  }
}

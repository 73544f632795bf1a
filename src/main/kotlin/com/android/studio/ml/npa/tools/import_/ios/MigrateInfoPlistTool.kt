/*
 * Carries an iOS Info.plist over to an Android project. It writes the app name and permission
 * rationale strings into res/values/strings.xml, inserts the matching uses-permission lines into
 * the app manifest, and returns the remaining settings as JSON. createHandler calls migrate.
 * migrate parses the XML, turns the top dictionary into nested maps and lists with value, and
 * drives the string writes and mapping records. Permissions come from the PERMISSIONS table, whose
 * first entry per key also names the rationale string. addPermissions edits the manifest text
 * directly and returns only the lines it inserted.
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
import org.w3c.dom.Element

/**
 * This text is what the agent sees, so it must list the same fields that Result reports.
 */
@ToolDescription(
  summary = "Migrates an iOS Info.plist to the Android project: app name, permissions with their rationales, version, URL schemes.",
  description = "Reads Info.plist, writes the display name as `app_name` (when the project has none) and each usage description as a " +
    "`permission_rationale_*` string, adds the matching `<uses-permission>` entries to app/src/main/AndroidManifest.xml, and reports " +
    "the version, deep-link URL schemes, background modes and orientations to carry over by hand.",
)
@ToolResult(description = "JSON with what was written and what is left to port.")
class MigrateInfoPlistTool : Tool<MigrateInfoPlistTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the Info.plist file.")
    val infoPlistPath: String,
    @ToolArgument(description = "Optional absolute path to the target Android project (default: the open project).")
    val targetProjectPath: String = "",
  )

  /**
   * permissions holds every Android permission derived from the plist. permissionsAdded holds only
   * those that addPermissions inserted into the manifest.
   */
  @Serializable
  data class Result(
    val appName: String?,
    val versionName: String?,
    val versionCode: String?,
    val permissionsAdded: List<String>,
    val permissions: List<String>,
    val rationaleStrings: List<String>,
    val urlSchemes: List<String>,
    val backgroundModes: List<String>,
    val orientations: List<String>,
  )

  override val name = "migrate_info_plist"
  override val serializationId = "SimplePayload_MigrateInfoPlistTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Migrating ${args.infoPlistPath}", "Info.plist migrated.") {
      val result = migrate(File(args.infoPlistPath), ImportedResourceWriter.targetRoot(args.targetProjectPath, context.project))
      ImportedResourceWriter.json.encodeToString(Result.serializer(), result)
    }

  /**
   * The plist's first child element must be the top dictionary. If it is missing or is not a dict,
   * migrate stops with an error before writing anything.
   */
  internal suspend fun migrate(plist: File, targetRoot: File): Result {
    val root = ImportedResourceWriter.parseXml(plist)
    @Suppress("UNCHECKED_CAST")
    val info = root.elements().firstOrNull()?.let(::value) as? Map<String, Any?> ?: error("$plist holds no dictionary")
    // Values that begin with $( are build-setting references such as $(PRODUCT_NAME), not literal
    // text. They are treated as absent.
    fun string(key: String) = (info[key] as? String)?.takeUnless { it.startsWith("$(") }
    // Returns only the string items of an array. Anything that is not a list gives an empty list.
    fun strings(value: Any?): List<String> = (value as? List<*>).orEmpty().filterIsInstance<String>()
    val res = ImportedResourceWriter.resDir(targetRoot)
    val repository = MigrationAssetRepository(targetRoot)

    // The display name takes precedence over the bundle name.
    val appName = string("CFBundleDisplayName") ?: string("CFBundleName")
    if (appName != null) {
      ImportedResourceWriter.mergeValues(res, "values", "strings.xml", "string", mapOf("app_name" to AndroidResourceMigrationUtils.escapeXml(appName)))
      repository.addMapping("CFBundleDisplayName", AssetType.STRING, "R.string.app_name", plist.path)
    }
    val usages = info.keys.filter { it in PERMISSIONS }
    // Each rationale is named after the first permission for its key, so NSCameraUsageDescription
    // gives permission_rationale_camera. Both the microphone and speech keys give
    // permission_rationale_record_audio, and associate keeps the text of the later one. A
    // description with no usable text gives an empty string.
    val rationales = usages.associate { key -> "permission_rationale_${PERMISSIONS.getValue(key).first().lowercase()}" to (string(key) ?: "") }
    ImportedResourceWriter.mergeValues(res, "values", "strings.xml", "string", rationales.mapValues { AndroidResourceMigrationUtils.escapeXml(it.value) })
    // Mappings are keyed by the iOS usage-description key, so each one points to its rationale
    // string id.
    usages.forEach { repository.addMapping(it, AssetType.STRING, "R.string.permission_rationale_${PERMISSIONS.getValue(it).first().lowercase()}", plist.path) }
    // The lists are flattened and duplicates removed, for example ACCESS_FINE_LOCATION that both
    // location keys ask for. INTERNET is added whenever an NSAppTransportSecurity entry exists,
    // whatever it contains.
    val permissions = (usages.flatMap { PERMISSIONS.getValue(it) } + listOfNotNull("INTERNET".takeIf { "NSAppTransportSecurity" in info })).distinct()

    return Result(
      appName = appName,
      versionName = string("CFBundleShortVersionString"),
      versionCode = string("CFBundleVersion"),
      permissionsAdded = addPermissions(File(targetRoot, "app/src/main/AndroidManifest.xml"), permissions),
      permissions = permissions,
      rationaleStrings = rationales.keys.toList(),
      urlSchemes = (info["CFBundleURLTypes"] as? List<*>).orEmpty().flatMap { strings((it as? Map<*, *>)?.get("CFBundleURLSchemes")) },
      backgroundModes = strings(info["UIBackgroundModes"]),
      orientations = strings(info["UISupportedInterfaceOrientations"]),
    )
  }

  /** Adds `<uses-permission>` lines for [permissions] the manifest lacks, before its application; returns those added. */
  private fun addPermissions(manifest: File, permissions: List<String>): List<String> {
    // The presence check is a plain text search for android.permission.NAME followed by a quote.
    // For example, an existing android.permission.CAMERA" anywhere in the file means CAMERA is
    // skipped.
    if (!manifest.isFile) return emptyList()
    val text = manifest.readText()
    val added = permissions.filter { "android.permission.$it\"" !in text }
    // New lines go in front of the first <application. If there is none, they go in front of the
    // last </manifest>. If neither tag is found, the file is left unchanged.
    val at = text.indexOf("<application").takeIf { it >= 0 } ?: text.lastIndexOf("</manifest>")
    if (added.isEmpty() || at < 0) return emptyList()
    // Each inserted line ends with a newline and four spaces, so the tag that was at the insertion
    // point keeps its indentation on the line after the new entries.
    manifest.writeText(text.substring(0, at) + added.joinToString("") { "<uses-permission android:name=\"android.permission.$it\" />\n    " } + text.substring(at))
    return added
  }

  /** A plist value: a dictionary as a map, an array as a list, true/false as booleans, anything else as its text. */
  private fun value(element: Element): Any? =
    when (element.tagName) {
      "dict" -> element.elements().chunked(2).filter { it.size == 2 }.associate { (key, value) -> key.textContent to value(value) }
      "array" -> element.elements().map(::value)
      "true" -> true
      "false" -> false
      else -> element.textContent
    }

  /**
   * Keeps element children only. Whitespace text nodes between tags would otherwise break the key
   * and value pairing of dictionaries.
   */
  private fun Element.elements(): List<Element> = (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

  private companion object {
    /** The Android permissions an iOS usage description asks for; the first names the rationale string. */
    val PERMISSIONS = mapOf(
      "NSCameraUsageDescription" to listOf("CAMERA"),
      "NSMicrophoneUsageDescription" to listOf("RECORD_AUDIO"),
      "NSSpeechRecognitionUsageDescription" to listOf("RECORD_AUDIO"),
      "NSLocationWhenInUseUsageDescription" to listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"),
      "NSLocationAlwaysAndWhenInUseUsageDescription" to listOf("ACCESS_BACKGROUND_LOCATION", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"),
      "NSContactsUsageDescription" to listOf("READ_CONTACTS"),
      "NSCalendarsUsageDescription" to listOf("READ_CALENDAR", "WRITE_CALENDAR"),
      "NSPhotoLibraryUsageDescription" to listOf("READ_MEDIA_IMAGES"),
      "NSBluetoothAlwaysUsageDescription" to listOf("BLUETOOTH_CONNECT", "BLUETOOTH_SCAN"),
      "NSMotionUsageDescription" to listOf("ACTIVITY_RECOGNITION"),
      "NSFaceIDUsageDescription" to listOf("USE_BIOMETRIC"),
    )
  }
}

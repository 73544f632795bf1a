/*
 * Reads an Xcode project.pbxproj as plain text and reports its native targets, Swift package
 * references and CocoaPods pods as JSON, without writing anything. createHandler locates the file
 * with findPbxproj and calls analyze. analyze splits the object list into id-to-body text with
 * parseObjects, then reads each body with the regex helpers field and ids. Targets are resolved by
 * following ids, from a target to its build configuration list and configurations, and from a
 * target to its build phases and their file comments. The Podfile is looked up in the folder that
 * holds the .xcodeproj.
 */
package com.android.studio.ml.npa.tools.import_.ios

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

/**
 * The agent reads this description, so it should keep listing what Target and Result actually
 * contain.
 */
@ToolDescription(
  summary = "Analyzes an Xcode project's project.pbxproj: its targets, bundle identifiers, deployment targets, Swift versions, frameworks, packages and source files.",
  description = "Reads the project.pbxproj of an .xcodeproj (found under the given folder when a folder is given) and reports each product target " +
    "(the main application told apart from extensions, widgets, watch apps and tests) with its bundle identifier, deployment target, " +
    "Swift version, linked frameworks, Swift packages and source files, then the project's Swift Package Manager and CocoaPods dependencies.",
)
@ToolResult(description = "JSON with the targets and the dependencies.")
class AnalyzePbxProjTool : Tool<AnalyzePbxProjTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the iOS project's folder, its .xcodeproj folder or its project.pbxproj file.")
    val projectPath: String,
  )

  /**
   * One native target. The optional settings stay null when none of the target's build
   * configurations set them.
   */
  @Serializable
  data class Target(
    val name: String,
    val kind: String,
    val productType: String,
    val bundleIdentifier: String? = null,
    val deploymentTarget: String? = null,
    val swiftVersion: String? = null,
    val frameworks: List<String> = emptyList(),
    val swiftPackages: List<String> = emptyList(),
    val sourceFiles: List<String> = emptyList(),
  )

  /**
   * mainApplication is the name of the first target classified as application, or null if there is
   * none.
   */
  @Serializable
  data class Result(
    val pbxprojPath: String,
    val mainApplication: String?,
    val targets: List<Target>,
    val swiftPackages: Map<String, String>,
    val cocoaPods: List<String>,
  )

  override val name = "analyze_pbxproj"
  /**
   * Marks the tool as not changing any files. analyze only reads.
   */
  override val isReadOnly = true
  override val serializationId = "SimplePayload_AnalyzePbxProjTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Analyzing Xcode project ${args.projectPath}", "Xcode project analyzed.") {
      // A path that leads to no project.pbxproj ends the call with an error message naming that
      // path.
      val pbxproj = findPbxproj(File(args.projectPath)) ?: error("No project.pbxproj found at ${args.projectPath}")
      ImportedResourceWriter.json.encodeToString(Result.serializer(), analyze(pbxproj))
    }

  /**
   * A file path is used as is. A folder that directly holds project.pbxproj, such as the
   * .xcodeproj itself, comes next. Otherwise the tree is searched to depth 3, leaving out
   * Pods.xcodeproj, and the shortest path wins. For example, root/App.xcodeproj/project.pbxproj is
   * chosen over a deeper nested project.
   */
  internal fun findPbxproj(path: File): File? =
    when {
      path.isFile -> path
      File(path, "project.pbxproj").isFile -> File(path, "project.pbxproj")
      else -> path.walkTopDown().maxDepth(3).filter { it.name == "project.pbxproj" && it.parentFile.name != "Pods.xcodeproj" }.minByOrNull { it.path.length }
    }

  internal fun analyze(pbxproj: File): Result {
    // Object bodies are raw text. Every later lookup runs regexes over these strings.
    val objects = parseObjects(pbxproj.readText())
    fun ofIsa(isa: String) = objects.filterValues { field(it, "isa") == isa }
    val targets = ofIsa("PBXNativeTarget").values.map { body ->
      val productType = field(body, "productType").orEmpty()
      val name = field(body, "name").orEmpty()
      // The target's buildConfigurationList id leads to its XCConfigurationList, whose
      // buildConfigurations ids lead to the Debug and Release bodies. Those bodies include their
      // nested buildSettings text, which is what field searches.
      val settings = ids(objects[field(body, "buildConfigurationList")].orEmpty(), "buildConfigurations").mapNotNull { objects[it.first] }
      // Takes the value from the first configuration that sets the key, in the order the list
      // names them.
      fun setting(key: String) = settings.firstNotNullOfOrNull { field(it, key) }
      val phases = ids(body, "buildPhases").mapNotNull { objects[it.first] }
      fun files(isa: String, suffix: String) =
        phases.filter { field(it, "isa") == isa }.flatMap { ids(it, "files") }.map { it.second.removeSuffix(suffix) }
      Target(
        name = name,
        kind = targetKind(productType, name),
        productType = productType,
        bundleIdentifier = setting("PRODUCT_BUNDLE_IDENTIFIER"),
        deploymentTarget = setting("IPHONEOS_DEPLOYMENT_TARGET"),
        swiftVersion = setting("SWIFT_VERSION"),
        frameworks = files("PBXFrameworksBuildPhase", " in Frameworks"),
        swiftPackages = ids(body, "packageProductDependencies").map { it.second },
        sourceFiles = files("PBXSourcesBuildPhase", " in Sources"),
      )
    }
    // Maps each package repository URL to its minimum version, exact version or branch, whichever
    // the requirement names first, or to an empty string. If a URL repeats, the last reference
    // wins.
    val packages = ofIsa("XCRemoteSwiftPackageReference").values.associate { body ->
      field(body, "repositoryURL").orEmpty() to (field(body, "minimumVersion") ?: field(body, "version") ?: field(body, "branch") ?: "")
    }
    // The pbxproj sits inside App.xcodeproj, so two levels up is the folder that would hold the
    // Podfile.
    val podfile = File(pbxproj.parentFile.parentFile, "Podfile")
    // Collects the first quoted name of every line that begins with pod. Indented lines inside
    // target blocks count too.
    val pods = if (podfile.isFile) POD.findAll(podfile.readText()).map { it.groupValues[1] }.toList() else emptyList()
    return Result(pbxproj.path, targets.firstOrNull { it.kind == "application" }?.name, targets, packages, pods)
  }

  /** The kind of a target from its product type: application, extension, widget, watch app, test or framework. */
  internal fun targetKind(productType: String, name: String): String =
    when {
      "watch" in productType -> "watch app"
      "test" in productType -> "test"
      "extension" in productType -> if ("widget" in productType || name.contains("Widget", true)) "widget" else "extension"
      productType.endsWith(".application") -> "application"
      else -> "framework"
    }

  /** The project's objects by id, each its text between the braces, nested dictionaries included. */
  private fun parseObjects(text: String): Map<String, String> {
    // Each match covers an id, an optional comment and " = {". Braces are then counted until the
    // matching close brace. The stored body excludes that closing brace, and scanning resumes
    // after it, so ids inside a body are not recorded as separate objects.
    val objects = mutableMapOf<String, String>()
    var from = 0
    while (true) {
      val match = OBJECT_START.find(text, from) ?: break
      var depth = 1
      var i = match.range.last + 1
      while (i < text.length && depth > 0) {
        if (text[i] == '{') depth++ else if (text[i] == '}') depth--
        i++
      }
      // If an id appears twice, the later body replaces the earlier one.
      objects[match.groupValues[1]] = text.substring(match.range.last + 1, i - 1)
      from = i
    }
    return objects
  }

  /** The value of [key] in an object's text, without its quotes or comment. */
  private fun field(body: String, key: String): String? =
    Regex("""(?<![\w.])$key = ([^;]*);""").find(body)?.groupValues?.get(1)?.substringBefore(" /*")?.trim()?.removeSurrounding("\"")

  /** The ids and comments of the list under [key]. */
  private fun ids(body: String, key: String): List<Pair<String, String>> {
    // The lazy match stops at the first ");" after the key. The \b keeps files from matching
    // inside a longer key that ends the same way.
    val list = Regex("""\b$key = \((.*?)\);""", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1) ?: return emptyList()
    // An entry without a comment gets an empty string as its second value, since the optional
    // group did not take part in the match.
    return REFERENCE.findAll(list).map { it.groupValues[1] to it.groupValues[2] }.toList()
  }

  private companion object {
    val OBJECT_START = Regex("""([0-9A-Fa-f]{24})(?: /\*.*?\*/)? = \{""")
    val REFERENCE = Regex("""([0-9A-Fa-f]{24})(?: /\* (.+?) \*/)?""")
    /**
     * Multiline mode lets ^ match at the start of every Podfile line.
     */
    val POD = Regex("""^\s*pod\s+['"]([^'"]+)['"]""", RegexOption.MULTILINE)
  }
}

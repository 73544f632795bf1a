/*
 * Maps a Flutter project's package: import prefixes to source folders and lists the import-as
 * aliases used under lib. resolve reads pubspec.yaml for the project's own name and its path
 * dependencies, then fills in the rest from .dart_tool/package_config.json. It also reports the
 * pubspec dependencies left without a folder, and the handler encodes the Result as JSON.
 */
package com.android.studio.ml.npa.tools.import_.flutter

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
import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@ToolDescription(
  summary = "Resolves a Flutter project's `package:` imports and import prefixes to the folders and files they name.",
  description = "Maps `package:<name>/` of the project itself to its lib folder, and each dependency to its folder from " +
    ".dart_tool/package_config.json or a `path:` dependency in pubspec.yaml (the others are listed as unresolved, e.g. before `flutter pub get`), " +
    "then lists the `import '...' as prefix;` aliases used under lib, so imports in Dart files can be followed to their sources.",
)
@ToolResult(description = "JSON with the package roots, the unresolved packages and the import prefixes.")
class DartPackageAliasResolverTool : Tool<DartPackageAliasResolverTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the Flutter project's folder (holding pubspec.yaml).")
    val sourceProjectPath: String,
  )

  /**
   * packageRoots maps keys such as "package:http/" to folders, and importPrefixes maps each alias
   * to the import URI it names.
   */
  @Serializable
  data class Result(
    val packageName: String?,
    val packageRoots: Map<String, String>,
    val unresolvedPackages: List<String>,
    val importPrefixes: Map<String, String>,
  )

  override val name = "resolve_dart_package_aliases"
  override val isReadOnly = true
  override val serializationId = "SimplePayload_DartPackageAliasResolverTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Resolving Dart package aliases of ${args.sourceProjectPath}", "Dart package aliases resolved.") {
      ImportedResourceWriter.json.encodeToString(Result.serializer(), resolve(File(args.sourceProjectPath)))
    }

  internal fun resolve(root: File): Result {
    // This error is thrown inside the handler's work, so it reaches the agent as an error
    // response.
    val pubspec = File(root, "pubspec.yaml").takeIf { it.isFile }?.readText() ?: error("No pubspec.yaml in $root")
    val packageName = NAME.find(pubspec)?.groupValues?.get(1)
    val roots = linkedMapOf<String, String>()
    // Entries from pubspec.yaml are inserted first, so the putIfAbsent below never lets the
    // package config override them.
    packageName?.let { roots["package:$it/"] = File(root, "lib").path }
    // Matches a dependency written as "  shared:" with "    path: ../shared" on the next line.
    // That maps package:shared/ to the normalized ../shared/lib beside the project.
    PATH_DEPENDENCY.findAll(pubspec).forEach { roots["package:${it.groupValues[1]}/"] = File(root, it.groupValues[2].trim('"', '\'')).resolve("lib").normalize().path }
    val config = File(root, ".dart_tool/package_config.json")
    if (config.isFile) {
      for (entry in Json.parseToJsonElement(config.readText()).jsonObject["packages"]?.jsonArray.orEmpty().map { it.jsonObject }) {
        val name = entry.string("name") ?: continue
        val rootUri = entry.string("rootUri") ?: continue
        // A file: rootUri is absolute; any other rootUri is taken relative to the .dart_tool
        // folder that holds the config.
        val folder = if (rootUri.startsWith("file:")) File(URI(rootUri)) else config.parentFile.resolve(rootUri).normalize()
        // packageUri is normally lib/, and it defaults to lib when absent.
        roots.putIfAbsent("package:$name/", folder.resolve(entry.string("packageUri") ?: "lib").normalize().path)
      }
    }
    val dependencies = FlutterDependencyMapperTool().extractDependenciesFromPubspecYaml(pubspec)
    val prefixes = sortedMapOf<String, String>()
    // Only the first import seen is kept for each alias. For example, import
    // 'package:http/http.dart' as http maps http to package:http/http.dart.
    File(root, "lib").walkTopDown().filter { it.extension == "dart" }.forEach { file ->
      PREFIXED_IMPORT.findAll(file.readText()).forEach { prefixes.putIfAbsent(it.groupValues[2], it.groupValues[1]) }
    }
    // A dependency counts as unresolved when no package root was found for it, as happens before
    // flutter pub get when only the pubspec entries exist.
    return Result(packageName, roots, dependencies.filter { "package:$it/" !in roots }, prefixes)
  }

  private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

  private companion object {
    val NAME = Regex("^name:\\s*([a-zA-Z0-9_]+)", RegexOption.MULTILINE)
    /**
     * Needs exactly two spaces before the dependency name and four before path:, the usual pubspec
     * indentation.
     */
    val PATH_DEPENDENCY = Regex("""^ {2}([a-zA-Z0-9_]+):\s*\n {4}path:\s*(\S+)""", RegexOption.MULTILINE)
    val PREFIXED_IMPORT = Regex("""import\s+['"]([^'"]+)['"]\s+as\s+(\w+)""")
  }
}

package com.android.studio.ml.npa.tools.import_.flutter

import com.android.studio.ml.npa.tools.import_.common.AndroidDependency
import com.android.studio.ml.npa.tools.import_.common.VersionCatalogReader
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolExecutionResult
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolInvocationStatus
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Flutter Dependency Mapper Tool.
 * Maps Dart/Flutter dependencies from a pubspec.yaml to recommended Android or KMP equivalents.
 */
@ToolDescription(
    summary = "Analyzes pubspec.yaml and returns the equivalent native Android or KMP Gradle dependencies and architectural mappings.",
    description = "Reads the source pubspec.yaml, maps Dart/Flutter packages to recommended Android or KMP dependencies, looks up target project Version Catalog, and reports structured dependency coordinates and architectural suggestions.",
    examples = [],
)
@ToolResult(description = "JSON structure with gradle dependencies and architectural suggestions.")
class FlutterDependencyMapperTool : Tool<FlutterDependencyMapperTool.Args> {

    @Serializable
    data class Args(
        @ToolArgument(description = "Absolute file path to pubspec.yaml in source project.")
        val sourcePubspecYamlPath: String,
        @ToolArgument(description = "Optional absolute directory path to target Android Studio project.")
        val targetProjectPath: String = "",
    )

    override val name: String = "map_flutter_dependencies"

    override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
        get() = SimplePayload.serializer(Args.serializer())

    /**
     * The handler only reads the pubspec file, the target's version catalog and a classpath
     * resource; it writes nothing.
     */
    override val isReadOnly: Boolean = true

    /**
     * Identifies the payload format for this tool; payloads serialized under this id must stay
     * decodable with Args.
     */
    override val serializationId: String = "SimplePayload_FlutterDependencyMapperTool_v1"

    @Serializable
    internal data class ResultPayload(
        val sourcePubspecYamlPath: String,
        val detectedFlutterDependencies: List<String>,
        val recommendedAndroidDependencies: List<AndroidDependency>,
        val architecturalSuggestions: List<String>
    )

    companion object {
        private const val RESOURCE_PATH = "flutter_dependencies_mapping.json"
        private val jsonInstance = Json { prettyPrint = true }
    }

    /**
     * Extracts top-level packages under the `dependencies:` or `dev_dependencies:` sections.
     *
     * This method parses the provided pubspec.yaml content and collects dependency names
     * found directly under the `dependencies:` or `dev_dependencies:` blocks. It is tuned for
     * the common 2-space-indented format used in pubspec.yaml files and avoids including
     * nested objects such as "path:" or "version:" by excluding a small set of reserved keys.
     *
     * @param content The raw text content of a pubspec.yaml file.
     * @return A set of unique dependency package names (e.g., "http", "js").
     */
    internal fun extractDependenciesFromPubspecYaml(content: String): Set<String> {
        val dependencies = mutableSetOf<String>()
        var inDependenciesSection = false

        // Keys to ignore within a dependency's specification
        val reservedKeys = setOf("flutter", "sdk", "path", "url", "git", "ref", "version", "hosted")

        content.lines().forEach { line ->
            val trimmed = line.trim()

            // Only the first section header sets the flag; a later "dependencies:" line simply
            // keeps it on, so dependencies and dev_dependencies are merged into one set. Because
            // the test uses startsWith on the trimmed line, an indented key such as "
            // dependencies:" also restarts collection.
            if (trimmed.startsWith("dependencies:") || trimmed.startsWith("dev_dependencies:")) {
                inDependenciesSection = true
            } else if (inDependenciesSection) {
                if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                    // Any non-blank, non-comment line that begins at column zero ends the section,
                    // so the next top-level key (for example "flutter:") stops collection. Blank
                    // lines and "#" comments never end it.
                    if (line.startsWith(" ") || line.startsWith("\t")) {
                        // Match exactly 2 to 4 whitespace characters of indentation
                        val pkgMatch = Regex("^\\s{2,4}([a-zA-Z0-9_]+):").find(line)
                        // Only the 2 to 4 leading whitespace characters are anchored; a nested
                        // line indented by 6 or more spaces fails the match and is skipped, while
                        // one indented by 4 (e.g. "    sdk: flutter") is caught here and must be
                        // dropped by the reserved-key check.
                        if (pkgMatch != null) {
                            val pkg = pkgMatch.groupValues[1]
                            // The "flutter" entry is itself dropped, so the SDK dependency never
                            // appears in the result.
                            if (pkg !in reservedKeys) {
                                dependencies.add(pkg)
                            }
                        }
                    } else {
                        // Left the indented dependencies section
                        inDependenciesSection = false
                    }
                }
            }
        }
        // The set removes duplicates, so a package listed in both sections is reported once; its
        // iteration order follows first appearance.
        return dependencies
    }

    override fun createHandler(context: ToolContext, args: Args): ToolHandler {
        return ToolHandler {
            val sourceFile = File(args.sourcePubspecYamlPath)
            // A missing file is reported as a JSON error string but still with COMPLETE status, so
            // callers must inspect the text rather than the status to detect failure.
            if (!sourceFile.exists()) {
                return@ToolHandler ToolExecutionResult(
                    result = """{"error": "Source pubspec.yaml file does not exist: ${args.sourcePubspecYamlPath}"}""",
                    status = ToolInvocationStatus.COMPLETE
                )
            }

            try {
                val yamlContent = sourceFile.readText()
                val parsedDependencies = extractDependenciesFromPubspecYaml(yamlContent)

                // Mapped through the shared loader: the target project's Version Catalog aliases, and
                // the KMP dependencies on a KMP target. If the mapping resource is missing or malformed,
                // every lookup misses and the result lists detected packages with no
                // recommendations instead of failing. Packages without an entry in the mapping are
                // silently omitted; they still appear in detectedFlutterDependencies, which lets the
                // caller see what went unmapped.
                val (recommendedAndroidDependencies, mappedSuggestions) = VersionCatalogReader.resolveDependencies(
                    parsedDependencies,
                    VersionCatalogReader.loadDependencyMappings(RESOURCE_PATH),
                    VersionCatalogReader.load(args.targetProjectPath, context.project),
                    VersionCatalogReader.isKmpTarget(context.project),
                )
                val architecturalSuggestions = mutableListOf<String>()

                // Add core KMP & architectural suggestions
                architecturalSuggestions.add("Shift business logic and data models from Dart to Kotlin Multiplatform Common code (commonMain) to maximize code reuse.")
                architecturalSuggestions.add("Map UI components to Compose Multiplatform (CMP) or Material 3 Compose UI.")
                architecturalSuggestions.add("Map native platform code (MethodChannels) to native APIs using Kotlin expect/actual interfaces, or use specialized KMP packages.")
                architecturalSuggestions.addAll(mappedSuggestions)

                // Default suggestions if some key things were found
                if (parsedDependencies.contains("http")) {
                    architecturalSuggestions.add("Entire network layer of Flutter (`http` package) can be replaced with Ktor in KMP commonMain for cross-architecture (iOS, Web, Server) and local testing.")
                }
                // Any one of these three package names triggers the single state-management
                // suggestion; it is added at most once.
                if (parsedDependencies.contains("provider") || parsedDependencies.contains("riverpod") || parsedDependencies.contains("flutter_bloc")) {
                    architecturalSuggestions.add("State management (Bloc/Riverpod) can be mapped directly to ViewModel + StateFlow in commonMain, or kept as thin wrappers over compose StateHolder objects.")
                }

                val output = ResultPayload(
                    sourcePubspecYamlPath = args.sourcePubspecYamlPath,
                    detectedFlutterDependencies = parsedDependencies.toList(),
                    recommendedAndroidDependencies = recommendedAndroidDependencies,
                    architecturalSuggestions = architecturalSuggestions
                )

                val jsonOutput = jsonInstance.encodeToString(ResultPayload.serializer(), output)

                // The success result prefixes the JSON with a plain sentence, so it is not itself
                // valid JSON, unlike the error results.
                ToolExecutionResult(
                    result = "Successfully mapped Flutter dependencies.\n$jsonOutput",
                    status = ToolInvocationStatus.COMPLETE
                )
            } catch (e: Exception) {
                // Read and parse failures all end here with the exception message embedded
                // unescaped in the JSON text; quotes in the message can make that text invalid
                // JSON.
                ToolExecutionResult(
                    result = """{"error": "Error mapping dependencies: ${e.message}"}""",
                    status = ToolInvocationStatus.COMPLETE
                )
            }
        }
    }
}

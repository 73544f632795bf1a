/*
 * Defines an agent tool that takes the path to a React Native package.json and an optional target
 * Android project path, and reports recommended Android dependencies and architectural suggestions
 * as JSON. createHandler passes the parsed Args, the tool context and this tool instance to
 * ReactNativeDependencyMapperHandler. extractDependenciesFromPackageJson turns package.json text
 * into a set of package names. ResultPayload is the serializable result shape, and jsonInstance is
 * a pretty-printing Json configuration.
 */
package com.android.studio.ml.npa.tools.import_.reactnative

import com.android.studio.ml.npa.tools.import_.common.AndroidDependency
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@ToolDescription(
    summary = "Analyzes package.json and returns recommended Android and Jetpack Compose dependencies and architectural mappings.",
    description =
        "Reads package.json, maps React Native packages to recommended Android/Compose dependencies, " +
            "checks target project Version Catalog, and reports structured coordinates and architectural suggestions."
)
@ToolResult(description = "JSON structure with gradle dependencies and architectural suggestions.")
class ReactNativeDependencyMapperTool : Tool<ReactNativeDependencyMapperTool.Args> {

    @Serializable
    data class Args(
        @ToolArgument(description = "Absolute file path to package.json in source React Native project.") val sourcePackageJsonPath: String,
        @ToolArgument(description = "Optional absolute directory path to target Android Studio project.") val targetProjectPath: String = ""
    )

    override val name = "map_react_native_dependencies"
    override val isReadOnly = true
    override val serializationId = "SimplePayload_ReactNativeDependencyMapperTool_v1"
    /**
     * Args are wrapped in SimplePayload, so the serialized call payload carries the Args fields.
     */
    override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
        get() = SimplePayload.serializer(Args.serializer())

    override fun createHandler(
        context: ToolContext,
        args: Args
    ): ToolHandler = ReactNativeDependencyMapperHandler(args, context, this)

    // Collects the package names listed in the dependency sections of package.json.
    internal fun extractDependenciesFromPackageJson(content: String): Set<String> {
        // Malformed JSON makes parseToJsonElement throw, and a top-level array or primitive makes
        // jsonObject throw.
        val root = Json.parseToJsonElement(content).jsonObject
        // A set, so a package listed in both dependencies and devDependencies is reported once.
        val allDeps = mutableSetOf<String>()
        DEP_SECTION_KEYS.forEach { key ->
            val section = root[key]?.let { it as? JsonObject }?.keys ?: emptySet()
            allDeps.addAll(section)
        }
        return allDeps
    }

    @Serializable
    internal data class ResultPayload(
        val sourcePackageJsonPath: String,
        val detectedReactNativeDependencies: List<String>,
        val recommendedAndroidDependencies: List<AndroidDependency>,
        val architecturalSuggestions: List<String>
    )

    companion object {
        private const val RESOURCE_PATH = "react_native_dependencies_mapping.json"
        /**
         * These are the only package.json sections that are read.
         */
        private val DEP_SECTION_KEYS = listOf("dependencies", "devDependencies", "peerDependencies")
        /**
         * prettyPrint makes the output indented and multi-line rather than compact.
         */
        internal val jsonInstance = Json { prettyPrint = true }
    }
}

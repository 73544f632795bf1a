/*
 * Reads a project's Gradle version catalog into a map keyed by "group:artifact" and loads a
 * bundled JSON table that maps source packages to replacement dependencies. resolveDependencies
 * combines the two, together with the isKmpTarget flag, into a deduplicated dependency list and a
 * list of suggestions. Each resulting dependency reuses the project's own catalog alias when the
 * catalog already declares that coordinate. The path-based load tries an explicit target path
 * first, then the project base path.
 */
package com.android.studio.ml.npa.tools.import_.common

import com.android.studio.ml.npa.import_.getMigrationConfiguration
import com.android.tools.idea.gemini.TargetProjectType
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import java.io.File
import java.io.InputStreamReader
import kotlinx.serialization.json.Json
import kotlin.io.use
import kotlin.io.readText

object VersionCatalogReader {
    
    /**
     * A relative rawPath is resolved against targetProjectPath, or against the project base path
     * when that is blank; absolute paths are kept. If the result is a directory, defaultFileName
     * is appended, e.g. "app" with base "/p" and a directory "/p/app" gives
     * "/p/app/<defaultFileName>".
     */
    fun resolveSourceFile(rawPath: String, defaultFileName: String, targetProjectPath: String = "", project: Project? = null): java.io.File {
        val cleanPath = rawPath.trim()
        val basePath = targetProjectPath.trim().ifBlank { project?.basePath ?: "" }
        val baseFile = java.io.File(cleanPath)
        val resolved = if (baseFile.isAbsolute || basePath.isEmpty()) baseFile else java.io.File(basePath, cleanPath)
        return if (resolved.isDirectory) java.io.File(resolved, defaultFileName) else resolved
    }

    /**
     * Unknown JSON keys in the mappings resource are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load(targetDir: File): VersionCatalogInfo? {
        val gradleDir = File(targetDir, "gradle")
        val tomlFile = File(gradleDir, "libs.versions.toml")
        if (!tomlFile.isFile) return null
        
        val deps = mutableMapOf<String, VersionCatalogItem>()
        try {
            // Each non-comment line containing "=" is split at the first "=" without tracking TOML
            // tables, so lines from any section are tried. Only lines that yield both a group and
            // an artifact are kept, and a later line with the same coordinate overwrites an
            // earlier one.
            tomlFile.readLines().forEach { line ->
                val t = line.trim()
                if (t.contains("=") && !t.startsWith("#")) {
                    val parts = t.split("=", limit = 2).map { it.trim() }
                    if (parts.size == 2) {
                        val key = parts[0]
                        val rawValue = parts[1]
                        
                        // 1. Try to extract from module = "group:artifact"
                        val moduleRegex = Regex("""module\s*=\s*["']([^"':]+):([^"':]+)["']""")
                        // For example, core = { module = "androidx.core:core-ktx", version.ref =
                        // "core" } yields alias "core", group "androidx.core" and artifact
                        // "core-ktx".
                        val moduleMatch = moduleRegex.find(rawValue)
                        
                        if (moduleMatch != null) {
                            val group = moduleMatch.groupValues[1]
                            val artifact = moduleMatch.groupValues[2]
                            deps["$group:$artifact"] = VersionCatalogItem(key, group, artifact)
                        } else {
                            // 2. Try simple string shorthand: "group:artifact:version"
                            if ((rawValue.startsWith("\"") || rawValue.startsWith("'")) && rawValue.contains(":")) {
                                val cleanValue = rawValue.removeSurrounding("\"").removeSurrounding("'")
                                val coordParts = cleanValue.split(":")
                                if (coordParts.size >= 2) {
                                    deps["${coordParts[0]}:${coordParts[1]}"] = VersionCatalogItem(key, coordParts[0], coordParts[1])
                                }
                            } else {
                                // 3. Try explicit attributes: group = "...", name = "..."
                                val group = extractValue(rawValue, "group")
                                // When both "name" and "artifact" are present, "name" wins.
                                val name = extractValue(rawValue, "name") ?: extractValue(rawValue, "artifact")
                                if (group != null && name != null) {
                                    deps["$group:$name"] = VersionCatalogItem(key, group, name)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore malformed files
        }
        // The result is returned even if an exception stopped parsing partway, holding whatever
        // was collected before it. Null means only that the catalog file is absent.
        return VersionCatalogInfo(deps)
    }

    private fun extractValue(mapStr: String, key: String): String? {
        // The leading word boundary keeps "name" from matching the tail of a longer word such as
        // "rename".
        val regex = Regex("""\b$key\s*=\s*["']([^"']+)["']""")
        return regex.find(mapStr)?.groupValues?.get(1)
    }

    fun load(targetProjectPath: String, project: Project? = null): VersionCatalogInfo? {
        // Blank entries are dropped and duplicates removed so the same directory is not read
        // twice. The first candidate that has a catalog file wins.
        val candidates = listOf(targetProjectPath.trim(), project?.basePath ?: "")
            .filter { it.isNotEmpty() }
            .distinct()
            
        for (path in candidates) {
            load(File(path))?.let { return it }
        }
        return null
    }

    fun isKmpTarget(project: Project?): Boolean {
        return try {
            val props = project?.let { PropertiesComponent.getInstance(it) }
            // A stored project property is checked before the migration configuration. Any
            // exception, or a null project, gives false.
            if (props?.getValue("GEMINI_MIGRATION_TARGET_PROJECT_TYPE") == "KMP") return true
            val type = project?.let { getMigrationConfiguration(it) }?.target?.projectType
            type == TargetProjectType.KMP
        } catch (_: Exception) {
            false
        }
    }

    fun loadDependencyMappings(resourcePath: String, classLoader: ClassLoader = VersionCatalogReader::class.java.classLoader): Map<String, PackageMapping> {
        // A missing resource yields an empty map rather than an error.
        val resource = classLoader.getResourceAsStream(resourcePath) ?: return emptyMap()
        return try {
            val catalog = InputStreamReader(resource).use { json.decodeFromString<DependencyMappingsCatalog>(it.readText()) }
            catalog.mappings
                .filter { it.sourcePackage.isNotEmpty() }
                .associateBy { it.sourcePackage }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun resolveDependencies(
        sourcePackages: Iterable<String>,
        mappings: Map<String, PackageMapping>,
        catalog: VersionCatalogInfo?,
        isKmpTarget: Boolean = false,
    ): Pair<List<AndroidDependency>, List<String>> {
        // Packages with no mapping are skipped, and the remaining ones keep the order of
        // sourcePackages.
        val activeMappings = sourcePackages.mapNotNull { pkg ->
            mappings[pkg]?.let { pkg to it }
        }

        val suggestions = activeMappings.mapNotNull { (_, mapping) ->
            if (isKmpTarget) {
                // For KMP targets, a null kmpSuggestion falls back to the Android suggestion.
                mapping.kmpSuggestion ?: mapping.suggestion
            } else {
                mapping.suggestion
            }
        }.distinct()

        val activeDeps = activeMappings
            .flatMap { (pkg, mapping) ->
                val deps = if (isKmpTarget) {
                    // Only a null kmpDependencies falls back to the Android list; an empty list
                    // means no dependencies for KMP.
                    mapping.kmpDependencies ?: mapping.androidDependencies
                } else {
                    mapping.androidDependencies
                }
                deps.map { dep ->
                    val coord = "${dep.group}:${dep.artifact}"
                    // Prefer the local catalog alias when the coordinate is already in the catalog
                    val localItem = catalog?.dependencies?.get(coord)
                    // A catalog alias already present in the project takes priority over the alias
                    // suggested by the mapping.
                    val finalAlias = localItem?.alias ?: dep.catalogAlias
                    AndroidDependency(
                        group = dep.group,
                        artifact = dep.artifact,
                        version = dep.minimumVersion,
                        versionCatalogAlias = finalAlias,
                        inVersionCatalog = localItem != null,
                        sourcePackage = pkg
                    )
                }
            }
            .distinctBy { "${it.group}:${it.artifact}" }

        // The first element holds the dependencies and the second holds the deduplicated
        // suggestions.
        return activeDeps to suggestions
    }

}

package com.android.studio.ml.designer.compose.preview.agents

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceType
import com.android.studio.ml.designer.compose.preview.agents.tools.ResourceItemData
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.res.getSourceAsVirtualFile
import com.android.tools.idea.util.androidFacet
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.EnumMap
import java.util.HashMap
import java.util.LinkedHashSet

/**
 * A utility for locating Android resource files within an IntelliJ IDEA project.
 *
 * The locator provides the absolute paths to the XML files containing resources of the
 * requested types, grouped under explicit category labels, along with the module's
 * manifest files.
 *
 * By default only STYLE, COLOR, DIMEN, and ATTR resource types are surfaced. The
 * resourceTypes parameter of [locate] lets callers override this when needed.
 */
object AndroidResourceLocator {

  /** Maximum number of `.xml` files allowed in any one resource-type category per locate. */
  const val MAX_FILES_PER_CATEGORY = 50

  /**
   * Default set of resource types surfaced when the caller does not specify. Only STYLE,
   * COLOR, DIMEN, and ATTR resource types are surfaced by default. Other resource types
   * (such as ID, DRAWABLE, LAYOUT, etc.) are filtered out to keep the payload small and
   * focused.
   *
   * When more types are needed, callers should explicitly pass their own set.
   */
  internal val DEFAULT_RESOURCE_TYPES: Set<ResourceType> =
    setOf(ResourceType.STYLE, ResourceType.COLOR, ResourceType.DIMEN, ResourceType.ATTR)

  /**
   * Resource types whose values are locale-independent. Only the base-locale definition
   * of these types is surfaced, so `values-XX-rYY/` folder paths
   * (e.g. `values-uk-rUA`, `values-b+a+BA+Latn`) are always filtered out.
   */
  private val NON_LOCALIZED_RESOURCE_TYPES: Set<ResourceType> =
    setOf(ResourceType.STYLE, ResourceType.COLOR, ResourceType.DIMEN, ResourceType.ATTR)

  sealed class LocatorResult {
    data class Success(
      val manifestFiles: List<String>,
      val resources: Map<String, Set<ResourceItemData>>,
    ) : LocatorResult()

    data class Error(val message: String) : LocatorResult()
  }

  /**
   * Finds source files for the resources of the module that contains the provided layout file.
   * The category keys are derived from the [resourceTypes].
   *
   * @param project The IDE [Project] to search in
   * @param layoutXmlPath absolute file path to the layout XML file; it determines the module
   *   and serves as the reference for ranking files by proximity
   * @param resourceTypes the set of resource types to surface. Defaults to
   *   [DEFAULT_RESOURCE_TYPES] (STYLE, COLOR, DIMEN, ATTR). Pass an explicit set to widen or
   *   narrow coverage.
   * @param ignoreDependencies when true, only the module's own resources are collected
   * @return The result containing a map of resource categories to their file paths.
   */
  fun locate(
    project: Project,
    layoutXmlPath: String,
    resourceTypes: Set<ResourceType> = DEFAULT_RESOURCE_TYPES,
    ignoreDependencies: Boolean = true,
  ): LocatorResult {
    // Resolved without refreshing the VFS, so a layout file the IDE has not indexed yet yields an
    // Error rather than triggering a disk refresh.
    val layoutVirtualFile =
      VfsUtil.findFileByIoFile(File(layoutXmlPath), false)
        ?: return LocatorResult.Error(
          "Failed to find VirtualFile for layout path: $layoutXmlPath"
        )

    val module: Module =
      ModuleUtilCore.findModuleForFile(layoutVirtualFile, project)
        ?: return LocatorResult.Error("Failed to find Module for layout file: $layoutXmlPath")

    val facet =
      module.androidFacet
        ?: return LocatorResult.Error("Module is not an Android module (missing AndroidFacet).")

    val manifestFiles =
      SourceProviderManager.getInstance(facet).sources.manifestFiles.map { it.path }

    val configManager = ConfigurationManager.getOrCreateInstance(module)
    val configuration = configManager.getConfiguration(layoutVirtualFile)
    val resourceResolver = configuration.resourceResolver
    val repoManager = StudioResourceRepositoryManager.getInstance(facet)
    // moduleResources holds only this module's own resources; appResources also includes
    // dependencies and libraries, which the libraryName filter below then lets through.
    val repository = if (ignoreDependencies) repoManager.moduleResources else repoManager.appResources

    // Prepare buckets
    val themes = mutableSetOf<ResourceItemData>()
    val styles = mutableSetOf<ResourceItemData>()

    // Collect paths into sets first to avoid duplicates across configs
    val resourceResultMap = EnumMap<ResourceType, MutableSet<ResourceItemData>>(ResourceType::class.java)

    // Per-locate caches to avoid recomputing the same answers many times
    // during the inner loop below.
    //   - excludedCache memoizes ProjectFileIndex.isExcluded per file (each call
    //     takes the read lock)
    //   - localeFolderCache memoizes the FolderConfiguration parse per folder name
    val excludedCache = HashMap<VirtualFile, Boolean>()
    val localeFolderCache = HashMap<String, Boolean>()

    for (resourceType in resourceTypes) {
      val skipLocaleFolders = resourceType in NON_LOCALIZED_RESOURCE_TYPES

      // Use RES_AUTO namespace to collect resources from the current module
      val itemsMap = repository.getResources(ResourceNamespace.RES_AUTO, resourceType)
      // An item defined in several configurations is visited once per configuration; the sets
      // collapse items with equal path and libraryName into a single entry.
      itemsMap.values().forEach { resourceItem ->
        // When ignoreDependencies is false, include all resources (module + dependencies)
        // When true (default), only collect module resources (excluding libraries)
        if (!ignoreDependencies || resourceItem.libraryName == null) {
          getSourceAsVirtualFile(resourceItem)?.let { vFile ->
            // Skip locale-qualified folders for non-localized resource types — only the
            // base-locale definition is surfaced.
            if (
              skipLocaleFolders &&
              isLocaleQualifiedFolder(vFile.parent?.name, localeFolderCache)
            ) {
              // Leaves only this item's let block, so the next resource item is still processed.
              return@let
            }

            // When only module resources are wanted, skip files that live in excluded folders.
            if (
              ignoreDependencies &&
              excludedCache.getOrPut(vFile) {
                // isExcluded is consulted under a read action; caching per file means each file
                // takes the lock once per locate call, however many items it defines.
                runReadAction {
                  ProjectFileIndex.getInstance(project).isExcluded(vFile)
                }
              }
            ) {
              return@let // skip
            }

            val path = vFile.path
            val resourceData = ResourceItemData(path, resourceItem.libraryName)

            if (resourceType == ResourceType.STYLE) {
              // Distinguish between theme and style using the resolver
              val resourceValue = resourceItem.resourceValue as? StyleResourceValue

              // A STYLE entry whose value is not a StyleResourceValue lands in styles, never
              // themes.
              if (resourceValue != null && resourceResolver.isTheme(resourceValue, null)) {
                themes.add(resourceData)
              } else {
                styles.add(resourceData)
              }
            } else {
              // Buckets are created lazily, so a requested type with no surviving files never gets
              // a category key.
              resourceResultMap.getOrPut(resourceType) { mutableSetOf() }.add(resourceData)
            }
          }
        }
      }
    }

    val resultResources = mutableMapOf<String, Set<ResourceItemData>>()

    // Build themes and styles from STYLE usage, but only when STYLE is requested.
    if (resourceTypes.contains(ResourceType.STYLE)) {
      // Unlike other categories, themes and styles are always present when STYLE is requested,
      // even if empty.
      resultResources["themes"] = rankAndCapByProximity(themes, layoutVirtualFile.path)
      resultResources["styles"] = rankAndCapByProximity(styles, layoutVirtualFile.path)
    }

    // Convert collected resource sets to the final map structure
    resourceResultMap.forEach { (type, items) ->
      if (items.isNotEmpty()) {
        // e.g. "colors" from COLOR
        val categoryName =
          if (type.getName().endsWith("s")) type.getName() else "${type.getName()}s"
        // Example: COLOR yields "colors"; a type name already ending in "s" is used unchanged.
        resultResources[categoryName] = rankAndCapByProximity(items, layoutVirtualFile.path)
      }
    }

    // Manifest paths are never capped or ranked; only resource categories are limited to maxItems.
    return LocatorResult.Success(manifestFiles, resultResources)
  }

  /**
   * Returns true iff [folderName] is a locale-qualified folder name
   * (e.g. `values-uk-rUA`, `values-b+a+BA+Latn`) rather than a plain base-locale
   * folder (`values`) or any other resource folder (`values-sw600dp`, `drawable-hdpi`).
   *
   * Folders without any `-` cannot carry a locale qualifier (locale qualifiers always
   * begin with `-`), so the string check short-circuits before the more expensive
   * [FolderConfiguration] parse. Callers pass an optional [cache] to memoize parses
   * across many files sharing the same folder name.
   */
  internal fun isLocaleQualifiedFolder(
    folderName: String?,
    cache: MutableMap<String, Boolean>? = null,
  ): Boolean {
    // A null parent (file at a root) or a dash-free name cannot be locale-qualified, so no parse
    // or cache entry is made.
    if (folderName.isNullOrEmpty() || '-' !in folderName) return false
    if (cache != null) {
      return cache.getOrPut(folderName) {
        // An unparsable folder name gives a null configuration and counts as not locale-qualified.
        FolderConfiguration.getConfigForFolder(folderName)?.localeQualifier != null
      }
    }
    return FolderConfiguration.getConfigForFolder(folderName)?.localeQualifier != null
  }

  /**
   * Ranks [items] by path proximity to the user's [referencePath] and returns at most
   * [maxItems]. Closer files — same directory, then shared ancestor directories — sort first;
   * ties break by shorter total path, then alphabetically for determinism. Inputs with at most
   * one item are returned as is; otherwise the output is a LinkedHashSet in the rank order.
   *
   * Example: referencePath `/a/b/c/layout.xml` produces
   *   `/a/b/c/colors.xml`   (score 7, same dir)
   *   `/a/b/d/colors.xml`   (score 5, `/a/b/` common)
   *   `/a/x/y/colors.xml`   (score 3, `/a/` common)
   *   `/z/colors.xml`       (score 1, only `/` common — effectively "everything else")
   */
  internal fun rankAndCapByProximity(
    items: Set<ResourceItemData>,
    referencePath: String,
    maxItems: Int = MAX_FILES_PER_CATEGORY,
  ): Set<ResourceItemData> {
    // Sets of size 0 or 1 are returned as the same instance, uncapped; with maxItems 0 such inputs
    // still come back unchanged.
    if (items.size <= 1) return items
    return items
      .sortedWith(
        compareByDescending<ResourceItemData> { commonPathPrefixLength(it.path, referencePath) }
          .thenBy { it.path.length }
          .thenBy { it.path }
      )
      .take(maxItems)
      .toCollection(LinkedHashSet())
  }

  /**
   * Length (in characters) of the longest common prefix of [a] and [b] that ends at a `/`
   * boundary. A score of 0 means the two paths share no such prefix.
   *
   * Example: `commonPathPrefixLength("/a/b/c/x.xml", "/a/b/q/y.xml") == 5` (`/a/b/`).
   */
  internal fun commonPathPrefixLength(a: String, b: String): Int {
    val limit = minOf(a.length, b.length)
    // Stays 0 when the first characters differ or neither path starts with '/'.
    var lastSlash = 0
    for (i in 0 until limit) {
      if (a[i] != b[i]) break
      // Recording i + 1 puts the slash inside the prefix, e.g. "/a/b/c/x" vs "/a/b/q/y" matches
      // through index 4, giving 5.
      if (a[i] == '/') lastSlash = i + 1
    }
    // A partial directory-name match does not count: "/ab/x" vs "/ac/y" gives 1, only the leading
    // "/".
    return lastSlash
  }
}

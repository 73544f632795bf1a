/*
 * Tracks planned library upgrades, assigning each to an upgrade group and indexing groups by the
 * PSI element that declared them. Callers add direct upgrades with addLibrary and may then call
 * resolveTransitiveDependencies, which walks each library's dependencies from the Google Maven
 * repository. It merges BOM members into the BOM's group and links other dependencies as indirect
 * ones. getIncludedLibraries and getIndirectDependencies then read only groups marked included, so
 * group inclusion must be settled before they are called. The libraries list, the element map and
 * the shared AGP group are mutable state shared by all these calls.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.RichVersion
import com.android.ide.common.gradle.Version
import com.android.ide.common.repository.GoogleMavenRepository
import com.android.studio.ml.releasenotes.fetchers.AgpArtifactChecker
import com.android.tools.lint.client.api.LintClient
import com.android.tools.lint.client.api.LintTomlDocument
import com.android.tools.lint.client.api.LintTomlLiteralValue
import com.android.tools.lint.client.api.LintTomlMapValue
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.PsiElement
import java.io.File
import java.util.IdentityHashMap

/**
 * The [UpgradedLibraryManager] handles a set of library upgrades from other
 * versions, keeping track of them in temporary structures such as a map from
 * PSI elements to library groups.
 */
class UpgradedLibraryManager(private val client: LintClient, private val gmaven: GoogleMavenRepository) {
  /**
   * Every library created by addLibrary, in insertion order; indirect dependencies built for
   * non-BOM libraries are never added here.
   */
  private val libraries: MutableList<UpgradedLibrary> = mutableListOf()
  /**
   * Keys compare by reference, so two distinct PSI elements always get separate groups even if
   * they are equal.
   */
  private val elementToLibraryGroup = IdentityHashMap<PsiElement, UpgradedLibraryGroup>()
  var migrateToCatalog = false
  var canMigrateToCatalog = false

  /**
   * Created lazily and shared by every AGP-related artifact added with a PSI element; it is
   * registered in the map only under the first such element.
   */
  private var agpUpgradeGroup: UpgradedLibraryGroup? = null

  val groups get() = elementToLibraryGroup.values.toList()

  /**
   * True when no group is marked included, even if libraries have been added.
   */
  fun isEmpty() = elementToLibraryGroup.values.none { it.included }

  fun isNotEmpty() = !isEmpty()

  fun findLibrary(artifact: String): UpgradedLibrary? {
    return findLibrary(setOf(artifact))
  }

  fun findLibrary(artifacts: Set<String>): UpgradedLibrary? {
    // plugin ids without a group also match their plugin marker artifacts
    val artifactPluginsOnly = artifacts.mapNotNull { it.takeIf { it.indexOf(':') == -1 }?.let { "$it:$it.gradle.plugin" } }
    val allArtifacts = artifacts.union(artifactPluginsOnly)
    return libraries.find { it.artifact in allArtifacts }
  }

  private fun findLibrary(artifact: String, toVersion: String): UpgradedLibrary? =
    libraries.find { it.artifact == artifact && it.toVersion == toVersion }
  fun addLibrary(psiElement: PsiElement?, artifact: String, fromVersion: String, toVersion: String, group: UpgradedLibraryGroup? = null): UpgradedLibrary {
    // The same artifact and target version is recorded once; the existing entry keeps the oldest
    // fromVersion, so adding 1.0 over an entry from 1.2 lowers it to 1.0, while "dev" never
    // replaces it.
    findLibrary(artifact, toVersion)?.let { existingLibrary ->
      if (existingLibrary.fromVersion != fromVersion && fromVersion != "dev") {
        val parsedFromVersion = Version.parse(fromVersion)
        if (parsedFromVersion < Version.parse(existingLibrary.fromVersion)) {
          existingLibrary.fromVersion = fromVersion
        }
      }
      return existingLibrary
    }

    // Group choice order: the shared AGP group, then the element's own group (created on demand),
    // then the given group, then a fresh one.
    val libraryGroup = if (psiElement != null && isArtifactRelatedToAgpVersion(artifact))
      getAgpUpgradeGroup(psiElement)
    else psiElement?.let {
      elementToLibraryGroup[it] ?: UpgradedLibraryGroup().also { newGroup ->
        elementToLibraryGroup[it] = newGroup
      }
    } ?: group ?: UpgradedLibraryGroup()
    val library = UpgradedLibrary(libraryGroup, artifact, fromVersion, toVersion)
    libraries.add(library)
    libraryGroup.addLibrary(library)
    return library
  }

  private fun getAgpUpgradeGroup(element: PsiElement) = agpUpgradeGroup ?: UpgradedLibraryGroup().also {
    elementToLibraryGroup[element] = it
    agpUpgradeGroup = it
  }

  fun resolveTransitiveDependencies(versionCatalogs: List<Pair<File, String>>) {
    val parser = client.tomlParser
    // Catalog entries without a version, used to limit which BOM members are pulled in.
    val unversionedDependencies = LinkedHashSet<String>()
    versionCatalogs.forEach { (file, contents) ->
      if (contents.isBlank()) return@forEach
      val tomlDocument = parser.parse(file, contents)
      unversionedDependencies += getUnversionedTomlLibraries(tomlDocument)
    }

    // If several libraries share an artifact, the last one wins this key.
    val artifactToLibrary = libraries.associateBy { it.artifact }.toMutableMap()
    // Breadth-first walk; each artifact key is enqueued at most once because it is recorded in
    // artifactToLibrary before being queued.
    val queue = ArrayDeque<UpgradedLibrary>().apply {
      addAll(libraries)
    }
    while (queue.isNotEmpty()) {
      val library = queue.removeFirst()
      ProgressManager.progress("Resolving $library")
      resolveTransitiveDependencies(library, unversionedDependencies, gmaven, artifactToLibrary, queue)
    }
  }

  private fun resolveTransitiveDependencies(library: UpgradedLibrary, unversionedDependencies: Set<String>, repository: GoogleMavenRepository,
                                            artifactToLibrary: MutableMap<String, UpgradedLibrary>, queue: ArrayDeque<UpgradedLibrary>) {
    // not applicable
    if (library.artifact == "compileSdkVersion" || library.artifact == "Gradle Wrapper") {
      return
    }
    val isBom = library.isBom
    val scope = if (isBom) "" else "compile"
    // if expanding bom reference in the context of an existing library dependency tree, only resolve other version catalog dependencies
    val resolveDependencies = if (isBom) unversionedDependencies else null
    library.getDependencies(repository, scope).forEach { (before, after) ->
      val key = after.group + ":" + after.name
      if (resolveDependencies != null && key !in resolveDependencies) {
        return@forEach
      }
      val found = artifactToLibrary[key]
      if (found == null) {
        // An empty fromVersion marks a dependency with no prior version.
        val fromVersion = before?.version?.toString() ?: ""
        val toVersion = after.version.toString()
        // BOM members become real libraries in the BOM's group; other dependencies get a fresh
        // group and are reachable only through indirectDependencies.
        val dependency = if (isBom) {
          addLibrary(null, key, fromVersion, toVersion, library.libraryGroup).also {
            library.append(it)
          }
        }
        else {
          UpgradedLibrary(UpgradedLibraryGroup(), key, fromVersion, toVersion).also {
            library.indirectDependencies[key] = it
          }
        }
        artifactToLibrary[key] = dependency
        queue.add(dependency)
      }
      else {
        val version = after.version
        // update dependency tree maximum version with expanded bom references
        if (version != null && RichVersion.parse(found.toVersion).lowerBound < version.lowerBound) {
          found.toVersion = version.lowerBound.toString()
        }
        if (!isBom) {
          library.indirectDependencies[key] = found
        }
      }
    }
  }

  private fun getUnversionedTomlLibraries(document: LintTomlDocument): List<String> {
    val artifacts = mutableListOf<String>()
    // An absent or non-table libraries section yields an empty list.
    val libraries = document.getValue("libraries") as? LintTomlMapValue ?: return artifacts
    for (value in libraries.mappedValues.values) {
      // Plain string entries are skipped; only inline tables without a version key count.
      if (value !is LintTomlMapValue) continue
      if (value.get("version") != null) continue
      // A module string is used as is; otherwise group and name are joined as "group:name", and
      // both must be present.
      val module = when (val module = value.get("module")) {
        is LintTomlLiteralValue -> module.actualValue?.toString()?.trim()
        else -> {
          val group = value.get("group")?.actualValue?.toString()?.trim()
          val name = value.get("name")?.actualValue?.toString()?.trim()
          if (group != null && name != null) "$group:$name" else null
        }
      }
      module?.let { artifacts.add(it) }
    }
    libraries.let { libraries ->
      val plugins = document.getValue("plugins") as? LintTomlMapValue ?: return@let
      for (value in plugins.mappedValues.values) {
        if (value !is LintTomlMapValue) continue
        if (value.get("version") != null) continue
         val id = value.get("id")
         if (id is LintTomlLiteralValue) {
           val module = id.actualValue?.toString()?.trim() ?: continue
           // The id is turned into its plugin marker artifact, matching the form findLibrary
           // accepts.
           val group = module.substringBefore(':')
           artifacts.add("$group:$group.gradle.plugin")
         }
      }
    }
    return artifacts
  }

  /**
   * Returns one library per artifact from included groups, in sorted group and library order,
   * keeping the highest target version per artifact.
   */
  fun getIncludedLibraries(includeDirect: Boolean = true, includeIndirect: Boolean = true): List<UpgradedLibrary> {
    val artifactToLibrary = mutableMapOf<String, UpgradedLibrary>()
    if (!includeIndirect) {
      // Asking for neither direct nor indirect libraries is not supported.
      assert(includeDirect)
      for (libraryGroup in groups.sorted()) {
        if (!libraryGroup.included) continue
        for (library in libraryGroup.libraries.sorted()) {
          val key = library.artifact
          putIncludedLibrary(artifactToLibrary, key, library)
        }
      }
    } else {
      // add direct libraries only when requested, along with their indirect dependencies
      for (libraryGroup in groups.sorted()) {
        if (!libraryGroup.included) continue
        for (library in libraryGroup.libraries.sorted()) {
          val key = library.artifact
          putIncludedLibraryRecursively(artifactToLibrary, includeDirect, key, library, true)
        }
      }
    }
    return artifactToLibrary.values.toList()
  }

  /**
   * Maps each reachable indirect dependency to the library that pulled it in; deeper entries keep
   * the first parent found.
   */
  fun getIndirectDependencies(): Map<UpgradedLibrary, UpgradedLibrary> {
    val indirect = mutableMapOf<UpgradedLibrary, UpgradedLibrary>()
    val directLibraries = getIncludedLibraries(includeIndirect = false)
    for (library in directLibraries.sorted()) {
      library.indirectDependencies.forEach { (_, upgradedLibrary) ->
        putIndirectDependency(indirect, upgradedLibrary, library)
        // Immediate dependencies are re-pointed at the direct library, so the last direct library
        // in sorted order wins for them.
        indirect[upgradedLibrary] = library
      }
    }
    return indirect
  }

  /**
   * On a duplicate artifact the stored library itself is mutated to the higher lower bound rather
   * than replaced.
   */
  private fun putIncludedLibrary(artifactToLibrary: MutableMap<String, UpgradedLibrary>, key: String, library: UpgradedLibrary) {
    val found = artifactToLibrary[key]
    if (found == null) {
      artifactToLibrary[key] = library
    }
    else {
      val version = RichVersion.parse(library.toVersion)
      // keep the highest target version
      if (RichVersion.parse(found.toVersion).lowerBound < version.lowerBound) {
        found.toVersion = version.lowerBound.toString()
      }
    }
  }

  private fun putIncludedLibraryRecursively(artifactToLibrary: MutableMap<String, UpgradedLibrary>, includeDirect: Boolean,
                                            key: String, library: UpgradedLibrary, isDirect: Boolean) {
    // The key check also ends recursion on dependency cycles.
    if (key in artifactToLibrary) return
    // Direct libraries are skipped when includeDirect is false, but their dependencies are still
    // walked.
    if (!isDirect || includeDirect) {
      putIncludedLibrary(artifactToLibrary, library.artifact, library)
    }
    library.indirectDependencies.forEach { (key, upgradedLibrary) ->
      putIncludedLibraryRecursively(artifactToLibrary, includeDirect, key, upgradedLibrary, false)
    }
  }

  private fun putIndirectDependency(indirect: MutableMap<UpgradedLibrary, UpgradedLibrary>, library: UpgradedLibrary,
                                    from: UpgradedLibrary) {
    // The first parent recorded wins, and this check also stops cycles.
    if (indirect[library] != null) {
      // already covered
      return
    }
    indirect[library] = from
    library.indirectDependencies.forEach { (_, upgradedLibrary) ->
      putIndirectDependency(indirect, upgradedLibrary, library)
    }
  }

  companion object {
    fun isArtifactRelatedToAgpVersion(artifactId: String): Boolean =
      if (artifactId == "Gradle Wrapper") {
        true
      }
      else if (AgpArtifactChecker.check(artifactId)) {
        true
      }
      else if (artifactId.endsWith(".gradle.plugin")) {
        // A plugin marker such as "x:x.gradle.plugin" is checked through its plugin id "x".
        isArtifactRelatedToAgpVersion(artifactId.substringBefore(":"))
      }
      else when (artifactId) {
        "android-library", "android", "com.android.instant-app", "com.android.feature" -> true
        else -> false
      }
  }
}

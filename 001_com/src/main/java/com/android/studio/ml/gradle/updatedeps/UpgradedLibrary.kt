/*
 * Models one dependency upgrade: a normalized artifact coordinate, a from and to version, the
 * owning group, and a doubly linked chain of later upgrades built by append. Release notes are
 * fetched lazily for a project and cached in the instance, while getDependencies compares the
 * Maven dependency lists of the two versions. Equality and hashing use the artifact and both
 * versions, which append relies on to skip duplicates. compareTo defines the order that
 * UpgradedLibraryGroup uses to compare groups by their smallest member.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.Version
import com.android.ide.common.repository.GoogleMavenRepository
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotes
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.AgpArtifactChecker
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.intellij.openapi.project.Project

/**
 * A library which was found to be upgraded. Instances are chained into a
 * linked list of successive upgrades through [next] and [prev].
 */
class UpgradedLibrary(val libraryGroup: UpgradedLibraryGroup,
                      artifact: String,
                      var fromVersion: String,
                      var toVersion: String,
                      private var releaseNotes: List<ReleaseNotes>? = null): Comparable<UpgradedLibrary> {

  /**
   * Plugin marker coordinates collapse to the text before the first colon, so
   * "a.b:a.b.gradle.plugin" becomes "a.b". The result has no colon, so getReleaseNotes returns an
   * empty list for it.
   */
  val artifact: String = if (artifact.endsWith(".gradle.plugin")) {
    // com.example.plugin:com.example.plugin.gradle.plugin. just use
    // com.example.plugin as the "library"
    artifact.substringBefore(":")
  } else {
    artifact
  }

  val indirectDependencies: MutableMap<String, UpgradedLibrary> = linkedMapOf()
  var next: UpgradedLibrary? = null
    private set
  var prev: UpgradedLibrary? = null
    private set

  fun getReleaseNotesAsString(project: Project): String {
    return getReleaseNotes(project).joinToString("\n") { it.text }
  }
  /**
   * A null cache means the notes have not been fetched yet. When the factory has no fetcher, the
   * early return hands back an empty list without caching it, so the next call tries again.
   */
  fun getReleaseNotes(project: Project): List<ReleaseNotes> {
    if (releaseNotes != null) {
      return releaseNotes!!
    }

    releaseNotes = if (artifact.contains(":")) {
      val fetcher =
        ReleaseNotesFetcherFactory
          .create(MavenLibrary(groupId(), artifactId(), Version.parse(fromVersion)))
        ?: return listOf()
      val extractor = ReleaseNotesExtractorImpl(fetcher)
      val query = ReleaseNotesQuery(MavenLibrary(groupId(), artifactId(), Version.parse(fromVersion)), toVersion)
      // The content provider is looked up as a project-level service, so results depend on the
      // project that is passed in.
      val contentProvider = project.getService(ReleaseNotesContentProvider::class.java)
      extractor.getReleaseNotes(query, contentProvider)
    }
    else {
      listOf()
    }

    return releaseNotes!!
  }

  /**
   * Add an upgrade to the linked list.
   */
  fun append(library: UpgradedLibrary) {
    // iterative append to ensure library is not already in the list anywhere.
    var curr: UpgradedLibrary = this
    // The loop walks to the tail and stops early if an equal upgrade appears before it. The check
    // after the loop covers the tail itself. For example, with A->B, appending an equal B walks to
    // B, finds it equal, and changes nothing.
    while (curr.next != null) {
      if (curr == library) return
      curr = curr.next ?: break
    }
    if (curr != library) {
      library.prev = curr
      curr.next = library
    }
  }

  fun groupId(): String = artifact.substringBefore(':')
  fun artifactId(): String = artifact.substringAfter(':')

  val isBom: Boolean
    get() = artifact.endsWith("-bom")

  fun getDependencies(repository: GoogleMavenRepository, requiredScope: String): List<Pair<Dependency?, Dependency>> {
    val groupId = groupId()
    // The same group check is repeated below, but it is always true at that point, so both maps
    // come from the repository.
    if (!repository.hasGroupId(groupId)) return listOf()
    val artifactId = artifactId()
    val fromDependencies =
      if (repository.hasGroupId(groupId)) {
        repository.findDependencies(groupId, artifactId, Version.parse(fromVersion), requiredScope)
          .associateBy { "${it.group}:${it.name}" }
      }
      else {
        mapOf()
      }
    val toDependencies =
      if (repository.hasGroupId(groupId)) {
        repository.findDependencies(groupId, artifactId, Version.parse(toVersion), requiredScope)
          .associateBy { "${it.group}:${it.name}" }
      }
      else {
        mapOf()
      }
    // Each pair is (old, new), keyed by "group:name". The old value is null when the dependency
    // first appears in toVersion. Dependencies that exist only in fromVersion are not reported.
    if (fromDependencies.isNotEmpty() || toDependencies.isNotEmpty()) {
      return toDependencies.mapNotNull { (artifact, new) ->
        val prev = fromDependencies[artifact]
        if (prev != new) {
          prev to new
        }
        else {
          null
        }
      }
    }
    return listOf()
  }

  override fun toString(): String {
    // The AGP label is used only when exactly one library in the group passes the AGP artifact
    // check.
    if (AgpArtifactChecker.check(artifact) && libraryGroup.libraries.count { AgpArtifactChecker.check(it.artifact) } == 1) {
      return "Android Gradle Plugin (AGP)"
    }

    if (artifact.endsWith(".gradle.plugin") && artifact.contains(":")) {
      val artifactGroup = artifact.substringBefore(":")
      if (artifact == "$artifactGroup:$artifactGroup.gradle.plugin") {
        return artifactGroup
      }
    }

    return artifact
  }

  /**
   * libraryGroup is left out, so equal upgrades from different groups compare equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as UpgradedLibrary

    if (artifact != other.artifact) return false
    if (fromVersion != other.fromVersion) return false
    if (toVersion != other.toVersion) return false

    return true
  }

  override fun hashCode(): Int {
    var result = artifact.hashCode()
    result = 31 * result + fromVersion.hashCode()
    result = 31 * result + toVersion.hashCode()
    return result
  }

  /**
   * Sorting is by nameRank first, then by artifact text, then by the parsed fromVersion. For
   * example, "x:y-bom" has rank 3 and sorts before "a:b", which has rank 4.
   */
  override fun compareTo(other: UpgradedLibrary): Int {
    val nameDelta = nameRank(this) - nameRank(other)
    if (nameDelta != 0) return nameDelta

    // from name
    val artifactRank = artifact.compareTo(other.artifact)
    if (artifactRank != 0) return artifactRank

    // from version
    return Version.parse(fromVersion).compareTo(Version.parse(other.fromVersion))
  }

  /**
   * Ranks 0 to 2 match only artifacts whose text is exactly one of these labels.
   */
  private fun nameRank(library: UpgradedLibrary): Int {
    return when (library.artifact) {
      "compileSdkVersion" -> 0
      "Android Gradle Plugin (AGP)" -> 1
      "Gradle Wrapper" -> 2
      else -> if (library.isBom) 3 else 4
    }
  }
}

/**
 * These extensions expose the mutable versions through getter-style functions.
 */
fun UpgradedLibrary.getFromVersion() = fromVersion
fun UpgradedLibrary.getToVersion() = toVersion

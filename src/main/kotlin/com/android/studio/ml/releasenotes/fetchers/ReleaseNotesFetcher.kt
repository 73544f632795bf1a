/*
 * Builds the web page of a Maven library's release notes, and tells whether an artifact is the
 * Android Gradle plugin. The factory gives a fetcher only when the repository URL system property
 * is set and the group starts with androidx.
 */
package com.android.studio.ml.releasenotes.fetchers

import com.android.studio.ml.releasenotes.MavenLibrary
import java.net.URI
import java.net.URL

/** Where a library's release notes are published: one page per library group. */
class ReleaseNotesFetcher(private val baseUrl: String) {
  fun getUrl(library: MavenLibrary): URL =
    URI("${baseUrl.trimEnd('/')}/releases/${library.group.removePrefix("androidx.").replace('.', '-')}.html").toURL()
}

object ReleaseNotesFetcherFactory {
  /** AndroidX libraries publish release notes (on `-Dsml.mavenRepository.url`); others have none. */
  fun create(library: MavenLibrary): ReleaseNotesFetcher? {
    val baseUrl = System.getProperty("sml.mavenRepository.url") ?: return null
    return if (library.group.startsWith("androidx.")) ReleaseNotesFetcher(baseUrl) else null
  }
}

/** Whether an artifact is the Android Gradle plugin, or one of its plugin ids. */
object AgpArtifactChecker {
  fun check(artifact: String): Boolean =
    artifact == "com.android.tools.build:gradle" || artifact.substringBefore(':') in AGP_PLUGIN_IDS

  private val AGP_PLUGIN_IDS =
    setOf("com.android.application", "com.android.library", "com.android.test", "com.android.dynamic-feature")
}

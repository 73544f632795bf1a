/*
 * Fetches a library's release-notes page, converts it to markdown, and splits it into one entry
 * per version between the library's current version and a target. ReleaseNotesContentProvider
 * caches pages by URL for the project. ReleaseNotesExtractorImpl gets the URL from its fetcher,
 * cleans the HTML with ReleaseNotesUtils, and cuts the markdown at lines that start with Version.
 */
package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version
import com.intellij.openapi.components.Service
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/** A Maven library at one version. */
data class MavenLibrary(val group: String, val artifact: String, val version: Version) {
  /**
   * Renders the Maven coordinate form group:artifact:version.
   */
  override fun toString() = "$group:$artifact:$version"
}

/** The release notes of [library] after its version, up to [targetVersion]. */
data class ReleaseNotesQuery(val library: MavenLibrary, val targetVersion: String)

/** One version's release notes, as markdown. */
data class ReleaseNotes(val version: Version, val text: String)

/** Release-note pages fetched once per project. */
@Service(Service.Level.PROJECT)
class ReleaseNotesContentProvider {
  /**
   * Only pages that returned 200 are cached, so failed URLs are fetched again on the next call.
   */
  private val pages = ConcurrentHashMap<URL, String>()

  fun getContent(url: URL): String? =
    pages[url] ?: (url.openConnection() as HttpURLConnection).let { connection ->
      try {
        // A non-200 response or an IOException while reading gives null. The connection is
        // disconnected either way.
        if (connection.responseCode == 200) connection.inputStream.reader().readText().also { pages[url] = it } else null
      } catch (e: java.io.IOException) {
        null
      } finally {
        connection.disconnect()
      }
    }
}

interface ReleaseNotesExtractor {
  fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL?

  fun getReleaseNotes(query: ReleaseNotesQuery, contentProvider: ReleaseNotesContentProvider): List<ReleaseNotes>
}

/** Reads a library's release-notes page and keeps the versions after the query's, up to its target. */
class ReleaseNotesExtractorImpl(private val fetcher: com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcher) : ReleaseNotesExtractor {
  override fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL? = fetcher.getUrl(query.library)

  override fun getReleaseNotes(query: ReleaseNotesQuery, contentProvider: ReleaseNotesContentProvider): List<ReleaseNotes> {
    val html = getReleaseNotesUrl(query)?.let { contentProvider.getContent(it) } ?: return emptyList()
    val markdown =
      ReleaseNotesUtils.stripMarkdownJunk(ReleaseNotesUtils.convertToMarkdown(ReleaseNotesUtils.stripDacHtmlJunk(html)))
    val target = Version.parse(query.targetVersion)
    val notes = mutableListOf<ReleaseNotes>()
    var version: Version? = null
    val text = StringBuilder()
    fun flush() {
      val v = version ?: return
      // Keeps versions strictly above the current one and up to the target inclusive. For example,
      // with current 1.2.0 and target 1.4.0, it keeps 1.3.0 and 1.4.0 but not 1.2.0.
      if (v > query.library.version && v <= target) notes += ReleaseNotes(v, text.toString().trim())
    }
    for (line in markdown.lines()) {
      if (line.startsWith("Version ")) {
        flush()
        // The version is the text after "Version " up to the first space, e.g. "Version 1.4.0
        // released" gives 1.4.0.
        version = Version.parse(line.removePrefix("Version ").substringBefore(' '))
        // The heading line is appended after the reset, so it stays in its own entry's text. Lines
        // before the first heading are discarded here, because flush returned while version was
        // null.
        text.setLength(0)
      }
      text.append(line).append('\n')
    }
    // Flushes the last section, since no later heading closes it.
    flush()
    return notes
  }
}

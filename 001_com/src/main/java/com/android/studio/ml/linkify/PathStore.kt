package com.android.studio.ml.linkify

import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.collections.ArrayDeque

/** Tracks recently seen file paths, indexed by file name. */
class PathStore(val maxPaths: Int = DEFAULT_MAX_PATHS) {
  private val filesInRecencyOrder = LinkedHashSet<File>()
  private val nameToFiles: MutableMap<String, ArrayDeque<File>> = LinkedHashMap<String, ArrayDeque<File>>()

  val trackedFiles: List<File>
    get() = filesInRecencyOrder.toList()

  fun clear() {
    filesInRecencyOrder.clear()
    nameToFiles.clear()
  }

  /** Adds a file to the most-recently-used (MRU) path list, evicting the oldest one when full. */
  fun add(file: File) {
    // Removing before adding moves an existing file to the newest end of the recency order.
    filesInRecencyOrder.remove(file)
    filesInRecencyOrder.add(file)

    val files = nameToFiles.computeIfAbsent(file.name) { ArrayDeque() }
    files.remove(file)
    // The newest file for a name goes first, so firstOrNull() gives the most recently added match.
    files.addFirst(file)

    // Only one entry can be over the limit after a single add, so evicting one oldest file
    // restores the bound.
    if (filesInRecencyOrder.size > maxPaths) {
      val oldest = filesInRecencyOrder.first()
      filesInRecencyOrder.remove(oldest)
      val filesForName = nameToFiles[oldest.name]
      filesForName?.remove(oldest)
      // Names with no files left are dropped so lookups never see an empty deque.
      if (filesForName?.isEmpty() == true) {
        nameToFiles.remove(oldest.name)
      }
    }
  }

  /**
   * Matches a filename by looking up the [start, end) span of [string] against
   * [nameToFiles].
   */
  fun matchFilename(string: String, start: Int, end: Int): File? {
    val (actualStart, actualEnd) = trimPathSpan(string, start, end)
    val fileName = string.substring(actualStart, actualEnd)
    if (fileName.isEmpty()) return null

    // Quick syntactic check that it might be a file.
    if (!fileName.contains('.')) {
      // Only permit a small list of known extensionless filenames.
      if (fileName !in WELL_KNOWN_EXTENSIONLESS_FILES) return null
      return nameToFiles[fileName]?.firstOrNull()
    }

    return nameToFiles[fileName]?.firstOrNull()
  }

  /**
   * Matches a relative path by looking up its last segment and comparing the whole span against
   * the end of each tracked path with that name, most recent first.
   */
  fun matchRelativePath(string: String, start: Int, end: Int, ignoreCase: Boolean = true): File? {
    val (actualStart, actualEnd) = trimPathSpan(string, start, end)
    var i = actualEnd
    while (i > actualStart) {
      val char = string[i - 1]
      if (char == '/' || char == '\\') {
        val fileName = string.substring(i, actualEnd)
        val files = nameToFiles[fileName] ?: return null
        val length = actualEnd - actualStart
        // The match has to begin at a separator boundary of the tracked path.
        for (file in files) {
          val path = file.path
          if (path.length < length) continue
          // For "src/A.kt" against "/x/src/A.kt" the char before the suffix is '/', so it matches;
          // "/xsrc/A.kt" is skipped.
          if (
            path.length > length &&
              path[path.length - length - 1].let { it != '/' && it != '\\' }
          ) {
            continue
          }
          if (
            pathRegionMatches(string, actualStart, path, path.length - length, length, ignoreCase)
          ) {
            return file
          }
        }
        // Only the last segment picks the candidates; if none match at a boundary, there is no
        // fallback to a shorter suffix.
        return null
      }
      i--
    }
    // With no separator in the span, the whole span is treated as a bare file name.
    val fileName = string.substring(actualStart, actualEnd)
    if (fileName.isNotEmpty()) {
      return nameToFiles[fileName]?.firstOrNull()
    }
    return null
  }

  /**
   * If there are multiple files that share the same name (e.g. "PathStore.kt") within the
   * [PathStore], then this uses [candidatePath] to determine the most contextually appropriate
   * existing [File].
   */
  fun findMatchingFile(candidatePath: String, fileName: String): File? {
    val files = nameToFiles[fileName] ?: return null
    if (files.isEmpty()) return null

    val existingFiles = files.filter { it.exists() }
    if (existingFiles.isEmpty()) return null
    if (existingFiles.size == 1) return existingFiles.first()

    val normalizedCandidate = candidatePath.replace('\\', '/')
    // For two files of the same name, the one sharing the longest trailing text with the candidate
    // wins; ties keep the first, most recent entry.
    return existingFiles.maxByOrNull {
      normalizedCandidate.commonSuffixLength(it.path.replace('\\', '/'))
    }
  }

  /**
   * Trims the [start, end) string to exclude trailing punctuation and space characters, for
   * example, because of markdown formatting.
   */
  private fun trimPathSpan(string: String, start: Int, end: Int): Pair<Int, Int> {
    var actualEnd = end
    while (actualEnd > start) {
      when (string[actualEnd - 1]) {
        '.',
        ':',
        '?',
        '!',
        '`',
        '/',
        '\\' -> actualEnd--
        else ->
          if (string[actualEnd - 1].isWhitespace()) {
            actualEnd--
          } else {
            break
          }
      }
    }

    var actualStart = start
    while (actualStart < actualEnd) {
      when (string[actualStart]) {
        '`' -> actualStart++
        else ->
          if (string[actualStart].isWhitespace()) {
            actualStart++
          } else {
            break
          }
      }
    }

    return Pair(actualStart, actualEnd)
  }

  /**
   * Checks if two path regions match, treating forward and back-slashes as equivalent.
   */
  private fun pathRegionMatches(
    str: String,
    strStart: Int,
    other: String,
    otherStart: Int,
    len: Int,
    ignoreCase: Boolean,
  ): Boolean {
    for (i in 0 until len) {
      val c1 = str[strStart + i]
      val c2 = other[otherStart + i]

      val c1IsSeparator = c1 == '/' || c1 == '\\'
      val c2IsSeparator = c2 == '/' || c2 == '\\'

      if (c1IsSeparator && c2IsSeparator) {
        // Both are separators, these match
        continue
      }
      // A separator never matches an ordinary character, even when case is ignored.
      if (c1IsSeparator != c2IsSeparator) {
        // One separator and not the other is a mismatch
        return false
      }

      if (!c1.equals(c2, ignoreCase)) {
        return false
      }
    }
    return true
  }

  fun isNotEmpty(): Boolean {
    return filesInRecencyOrder.isNotEmpty()
  }

  companion object {
    private const val DEFAULT_MAX_PATHS = 200
    private val WELL_KNOWN_EXTENSIONLESS_FILES =
      setOf("gradlew", "README", "LICENSE", "Dockerfile", "NOTICE", "AUTHORS")
  }
}

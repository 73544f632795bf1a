package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File

/**
 * Maps a potential filenames (within code chat messages) to file paths.
 *
 * [maxPaths] is used to discard the oldest entries when new ones are added.
 */
@StabilityInferred(parameters = 0)
class PathStore(val maxPaths: Int = 200) {
  /**
   * Insertion order is recency order: the first element is the oldest and is evicted first once
   * size exceeds maxPaths.
   */
  private val filesInRecencyOrder = LinkedHashSet<File>()
  /**
   * Each list is ordered most recent first, so index 0 is what a bare name resolves to when
   * several paths share it.
   */
  private val nameToFiles = LinkedHashMap<String, MutableList<File>>()

  val trackedFiles: List<File>
    get() = filesInRecencyOrder.toList()

  fun add(file: File) {
    // Move to most-recently-added: remove then re-add so it goes to the end of the set.
    filesInRecencyOrder.remove(file)
    filesInRecencyOrder.add(file)

    // A file re-added keeps one entry per name list, moved to the front; a different path with the
    // same name is kept alongside it.
    val files = nameToFiles.getOrPut(file.name) { mutableListOf() }
    files.remove(file)
    files.add(0, file)

    // At most one file is evicted per call, so the store never holds more than maxPaths files
    // after any add.
    if (filesInRecencyOrder.size > maxPaths) {
      val oldest = filesInRecencyOrder.first()
      filesInRecencyOrder.remove(oldest)
      val filesForName = nameToFiles[oldest.name]
      filesForName?.remove(oldest)
      // Empty lists are dropped so a name with no files left behaves like an unknown name.
      if (filesForName?.isEmpty() == true) {
        nameToFiles.remove(oldest.name)
      }
    }
  }

  fun matchFilename(fileName: String): File? {
    return nameToFiles[fileName]?.firstOrNull()
  }

  /**
   * Looks up a file by name within a sub-section of a string.
   *
   * We accept file names with extensions (e.g., "foo.kt"), and a list of well-known extensionless
   * names like "README" or "Dockerfile".
   *
   * @param string The string to extract a filename from
   * @param start The start index (inclusive) of the name in the string.
   * @param end The end index (exclusive) of the name in the string.
   */
  fun matchFilename(string: String, start: Int, end: Int): File? {
    var realEndIndex = end
    // Trailing punctuation such as "foo.kt." or "bar/:" at the end of a sentence is stripped
    // before lookup.
    while(realEndIndex > start && (string[realEndIndex - 1] == '.' || string[realEndIndex - 1] == ':' || string[realEndIndex - 1] == '/' || string[realEndIndex - 1] == '\\')) {
      realEndIndex--
    }

    val name = string.substring(start, realEndIndex)
    if(name.isEmpty()) {
      return null
    }

    // A bare word without a dot only matches when it is on the well-known list, so ordinary words
    // in prose don't become links.
    if(name.contains('.')) {
      return matchFilename(name)
    } else if(WELL_KNOWN_EXTENSIONLESS_FILES.contains(name)) {
      return matchFilename(name)
    }

    return null
  }

  /**
   * Looks up a file by a relative path within a sub-section of a string.
   *
   * We accept path in the form "foo/bar.kt", "foo/bar/", "foo/Dockerfile." and the like. Trailing
   * '.', ':', '/' and '\' characters are stripped as done in [matchFilename].
   *
   * @param string The string to extract a filename from
   * @param start The start index (inclusive) of the name in the string.
   * @param end The end index (exclusive) of the name in the string.
   */
  fun matchRelativePath(string: String, start: Int, end: Int, ignoreCase: Boolean = true): File? {
    var realEndIndex = end
    while(realEndIndex > start && (string[realEndIndex - 1] == '.' || string[realEndIndex - 1] == ':' || string[realEndIndex - 1] == '/'|| string[realEndIndex - 1] == '\\')) {
      realEndIndex--
    }

    var firstIndex = realEndIndex
    // Scans backwards for the last separator; text after it is the name used to pick candidate
    // files.
    while(firstIndex >= start + 1) {
      val char = string[firstIndex - 1]

      if(char == '/' || char == '\\' ) {
        // The last path segment is the file name; the whole range must match the end of the path.
        val name = string.substring(firstIndex, realEndIndex)
        // Only files whose name equals the last segment are compared; a miss ends the search
        // without trying other segments.
        val files = nameToFiles[name] ?: return null
        val length = realEndIndex - start
        return files.firstOrNull { file ->
          if(file.path.length < length) {
            return@firstOrNull false
          }

          // For "bar/baz.kt" (length 10) against "src/bar/baz.kt", index 3 must be a separator, so
          // "xbar/baz.kt" does not match.
          if (file.path.length > length) {
            // Must have a separator before the suffix.
            val lengthBeforeStart = file.path.length - length - 1
            if(file.path[lengthBeforeStart] != '/' && file.path[lengthBeforeStart] != '\\') {
              return@firstOrNull false
            }
          }

          // Compares the whole range, including leading segments, against the tail of the stored
          // path.
          pathRegionMatches(
            str = string,
            strStart = start,
            other = file.path,
            otherStart = (file.path.length - length),
            len = length,
            ignoreCase = ignoreCase
          )
        }
      } else {
        firstIndex--
      }
    }

    // No separator: just a name.
    val name = string.substring(start, realEndIndex)
    if(name.isNotEmpty()) {
      return matchFilename(name)
    }
    return null
  }

  private fun pathRegionMatches(str: String, strStart: Int, other: String, otherStart: Int, len: Int, ignoreCase: Boolean): Boolean {
    var i = 0
    while (i < len) {
      val c1 = str[strStart + i]
      val c2 = other[otherStart + i]

      val c1IsSeparator = c1 == '/' || c1 == '\\'
      val c2IsSeparator = c2 == '/' || c2 == '\\'

      // '/' and '\\' are interchangeable, so a Windows-style mention matches a Unix-style path and
      // vice versa.
      if (c1IsSeparator && c2IsSeparator) {
        // Both are separators, treat them as equal
        i++
        continue
      }

      if (c1IsSeparator != c2IsSeparator) {
        // One is a separator, the other isn't
        return false
      }

      // Neither are separators, apply regular comparison
      if (!c1.equals(c2, ignoreCase = ignoreCase)) {
        return false
      }
      i++
    }
    return true
  }


  fun isNotEmpty(): Boolean {
    return filesInRecencyOrder.isNotEmpty()
  }

  companion object {
    private val WELL_KNOWN_EXTENSIONLESS_FILES = setOf(
      "gradlew",
      "README",
      "LICENSE",
      "Dockerfile",
      "NOTICE",
      "AUTHORS",
    )
  }
}

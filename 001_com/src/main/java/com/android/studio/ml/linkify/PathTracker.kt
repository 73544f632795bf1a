/*
 * Collects file paths seen in an agent trajectory and rewrites markdown so that path-like text
 * becomes links. updateTo feeds model text, thoughts and tool-call data into a bounded PathStore,
 * step by step. It keeps a cursor and resets when the trajectory shrinks. linkifyMarkdown and
 * addPathsFromText drive the same character scanner, findNextLinkLocked. That scanner picks
 * candidate spans, checks them on disk through checkExistsLocked, and otherwise falls back to
 * names already in the PathStore. Methods ending in Locked expect the coroutine mutex to be held,
 * while pathStore itself is also guarded by a plain monitor so that the non-suspending accessors
 * can use it.
 */
package com.android.studio.ml.linkify

import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.encodeUrl
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Used only by findVirtualFileSafely to report failed virtual-file lookups.
 */
private val LOG = Logger.getInstance(PathTracker::class.java)

/**
 * Tracks file paths in a conversation and uses them to linkify paths in markdown.
 *
 * The tracker can update incrementally as a conversation progresses.
 */
class PathTracker(maxPaths: Int = 200, @get:VisibleForTesting var basePathOverride: String? = null) {
  // Serializes the suspending entry points, and through them guards invalidPrefixes,
  // lastProcessedIndex and the scanner state.
  private val mutex = Mutex()
  // Monitor for pathStore, so that trackedFiles, findTrackedFile and trackPath can run from
  // non-suspending callers without taking the mutex.
  private val lock = Any()

  // Two-segment path prefixes known not to exist; any candidate under one is rejected without
  // touching the disk. Only the trimmed-trajectory reset in updateTo clears it.
  private val invalidPrefixes = mutableSetOf<String>()

  // Holds the tracked files, sized by maxPaths; the scanner's fallback matching searches only
  // these files.
  private val pathStore = PathStore(maxPaths)
  // Index of the last trajectory step consumed; -1 means none, so the next update starts at step
  // 0.
  private var lastProcessedIndex = -1

  // Matches a trailing line reference such as "#L10", ":10", ":10:5", "#L10-L20" or ":10-20";
  // group 1 is the start line and group 2 is the optional end line. Because of the $ anchor, only
  // a suffix of the span can match.
  private val FRAGMENT_REGEX = """(?:#L?|:)(\d+)(?::\d+)?(?:-(?:L?|:)?(\d+)(?::\d+)?)?$""".toRegex(RegexOption.IGNORE_CASE)
  // Detects a "line:column-" shape, where the number after the dash is an end column rather than
  // an end line.
  private val START_COL_REGEX = """\d+:\d+-""".toRegex()
  // Detects an end given as "line:column", which shows that the dash introduces a real line range
  // even when a start column is present.
  private val END_COL_REGEX = """-(?:L?|:)?\d+:\d+""".toRegex(RegexOption.IGNORE_CASE)

  val trackedFiles: List<File>
    get() = synchronized(lock) { pathStore.trackedFiles }

  // Backticks and blanks are stripped first. Without an explicit name, the name is taken after the
  // last separator with backslashes normalized, so "`src\a\B.kt`" gives the name "B.kt".
  fun findTrackedFile(candidatePath: String, fileName: String? = null): File? {
    return synchronized(lock) {
      val cleanCandidate = candidatePath.trim('`', ' ', '\t')
      val name = fileName?.trim('`', ' ', '\t') ?: cleanCandidate.replace('\\', '/').substringAfterLast('/')
      pathStore.findMatchingFile(cleanCandidate, name)
    }
  }

  /** Incrementally updates/tracks paths from the trajectory steps. */
  suspend fun updateTo(trajectory: Trajectory, project: Project, upToIndex: Int) = mutex.withLock {
    val steps = trajectory.steps
    // Clamps to the last step; on an empty trajectory this is -1, so the loop below does nothing.
    val safeUpToIndex = minOf(upToIndex, steps.size - 1)
    // If the trajectory was trimmed, reset our internal cursor and clear everything.
    if (safeUpToIndex < lastProcessedIndex) {
      synchronized(lock) { pathStore.clear() }
      invalidPrefixes.clear()
      lastProcessedIndex = -1
    }

    // The cursor advances only after a step finishes, so if a step throws, the next call retries
    // that same step.
    for (i in (lastProcessedIndex + 1)..safeUpToIndex) {
      updateWithLocked(project, steps[i])
      lastProcessedIndex = i
    }
  }

  // Only model responses and tool calls contribute paths; any other step type is ignored.
  private suspend fun updateWithLocked(project: Project, step: Step) {
    when (step) {
      is ModelResponseStep -> {
        step.text?.let { addPathsFromTextLocked(project, it) }
        step.thought?.let { addPathsFromTextLocked(project, it) }
      }
      is ToolCallStep -> handleToolCallLocked(project, step)
    }
  }

  private suspend fun handleToolCallLocked(project: Project, step: ToolCallStep) {
    val payload = step.payload
    if (payload is PathProviderPayload) {
      // Payload paths are added straight to the store, with no existence check; null entries are
      // dropped by trackPathLocked.
      payload.getPaths(project).forEach(::trackPathLocked)
    }
    else {
      // Without a path payload, the call's arguments are scanned as text.
      handleToolResponseLocked(project, step.toolName, step.args)
    }
  }

  private suspend fun handleToolResponseLocked(project: Project, toolName: String, args: Map<String, Any?>) {
    // Arguments of code_search are not scanned for paths.
    if (toolName == "code_search") return

    // An argument counts as a path if its key contains "path" in any case, or equals
    // containingFile, repoRoot or vcsRoot exactly. Only string values, or strings inside lists and
    // arrays, are scanned.
    args.forEach { (key, value) ->
      val isPathArg =
        key.lowercase().let { lowerKey -> lowerKey.contains("path") } ||
          key == "containingFile" ||
          key == "repoRoot" ||
          key == "vcsRoot"

      if (isPathArg) {
        when (value) {
          is String -> addPathsFromTextLocked(project, value)
          is Iterable<*> -> value.filterIsInstance<String>().forEach { addPathsFromTextLocked(project, it) }
          is Array<*> -> value.filterIsInstance<String>().forEach { addPathsFromTextLocked(project, it) }
        }
      }
    }
  }

  @Suppress("SameParameterValue")
  suspend fun addPathsFromText(project: Project, text: String) {
    // Runs on the IO dispatcher because scanning checks files on disk.
    withContext(Dispatchers.IO) { mutex.withLock { addPathsFromTextLocked(project, text) } }
  }

  // Runs the scanner only for its side effect: every link it finds on disk is tracked. Scanning
  // resumes at each link's end and stops at the first call that finds nothing.
  private suspend fun addPathsFromTextLocked(project: Project, text: String) {
    var offset = 0
    while (offset < text.length) {
      val link = findNextLinkLocked(project, text, offset, true) ?: break
      offset = link.end
    }
  }

  /** Adds a single path to the tracked set. */
  fun trackPath(file: File?) = trackPathLocked(file)

  // Null files are ignored.
  private fun trackPathLocked(file: File?) {
    if (file != null) {
      synchronized(lock) { pathStore.add(file) }
    }
  }

  // Returns false for roots and for paths without a parent, so a bare "Foo.kt" can never be
  // confirmed here and can only match through the PathStore.
  private fun checkExistsLocked(file: File, allowDirectory: Boolean): Boolean {
    if (file.parentFile == null || file.path == "/" || file.path == "\\") {
      return false
    }

    // Paths with fewer than two counted separators have no prefix and are rejected; for example
    // "/tmp" yields null.
    val prefix = file.path.getPathPrefix() ?: return false

    if (prefix in invalidPrefixes) return false

    return (file.exists() && (file.isFile || (allowDirectory && file.isDirectory))).also { exists ->
      if (!exists && prefix !in invalidPrefixes && !File(prefix).exists()) {
        invalidPrefixes.add(prefix)
      }
    }
  }

  // Returns the text up to the separator that closes the segmentCount-th segment. A separator
  // counts only when it follows a non-separator, non-colon character: "C:\Users\me\x" skips the
  // separator after "C:", counts those at index 8 and 11, and returns "C:\Users\me".
  // "/home/u/a.kt" gives "/home/u".
  private fun String.getPathPrefix(segmentCount: Int = 2): String? {
    if (this.startsWith("~/")) {
      return OSAgnosticPathUtil.expandUserHome(this).getPathPrefix(segmentCount)
    }
    var count = 0
    for (index in this.indices) {
      when (this[index]) {
        '/',
        '\\' -> {
          // Do not count empty segments
          if (index > 0 && this[index - 1] !in "/\\:") {
            count++
            if (count == segmentCount) {
              return this.substring(0, index)
            }
          }
        }
      }
    }
    return null
  }

  // Returns the index where the path ends and a normalized "#L" fragment; with no line suffix the
  // result is (end, ""). For "a/B.kt:5-9" it returns the index of ':' and "#L5-L9".
  private fun extractFragment(markdown: String, start: Int, end: Int): Pair<Int, String> {
    val sub = markdown.substring(start, end)
    val match = FRAGMENT_REGEX.find(sub) ?: return Pair(end, "")

    val startLine = match.groupValues[1]
    val rawEndLine = match.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() }

    // For ":12:3-15", START_COL matches "12:3-" and END_COL does not match "-15", so 15 is read as
    // a column and the fragment is just "#L12".
    val hasStartColumn = START_COL_REGEX.containsMatchIn(match.value) && !END_COL_REGEX.containsMatchIn(match.value)
    val endLine = if (hasStartColumn) null else rawEndLine

    val formattedFragment = if (endLine != null) "#L$startLine-L$endLine" else "#L$startLine"

    return Pair(start + match.range.first, formattedFragment)
  }

  private fun matchPathStoreLinkLocked(
    project: Project,
    markdown: String,
    start: Int,
    end: Int,
    fileSeparators: Int,
    isQuoted: Boolean = false,
  ): MarkdownPathLink? {
    // Unquoted spans shorter than four characters are never looked up.
    if (!isQuoted && end - start < 4) return null

    // Quoted spans keep their exact range; the content bounds drop the two backticks.
    val actualEnd = if (isQuoted) end else trimPathEnd(markdown, start, end)
    val contentStart = if (isQuoted) start + 1 else start
    val contentEnd = if (isQuoted) end - 1 else actualEnd

    // The line fragment is split off before matching, so "B.kt#L3" is looked up as "B.kt".
    val (pathEnd, fragment) = extractFragment(markdown, contentStart, contentEnd)

    val file =
      synchronized(lock) {
        // No lookup is tried while nothing is tracked.
        if (!pathStore.isNotEmpty()) {
          null
        } else if (fileSeparators == 0) {
          pathStore.matchFilename(markdown, contentStart, pathEnd)
        } else {
          pathStore.matchRelativePath(markdown, contentStart, pathEnd)
        }
      }
        ?: return null

    // The link covers the full span, backticks included, even though only the content was matched.
    return createMarkdownPathLinkLocked(markdown, start, actualEnd, project, file, fileSeparators == 0, pathEnd, fragment)
  }

  /**
   * Linkifies markdown text by converting tracked paths into links.
   *
   * @param markdown The markdown text to linkify.
   * @param allowDirectoryLinks whether a directory path can be linked.
   * @return The linkified markdown text.
   */
  suspend fun linkifyMarkdown(markdown: String, allowDirectoryLinks: Boolean = true, project: Project): String {
    return withContext(Dispatchers.IO) {
      mutex.withLock {
        // Text with no link is returned as the same string.
        val firstLink = findNextLinkLocked(project, markdown, 0, allowDirectoryLinks) ?: return@withContext markdown

        val sb = StringBuilder()
        var currentIndex = 0
        var link: MarkdownLink? = firstLink
        while (link != null) {
          // Text between links is copied verbatim; only the label is escaped.
          sb.append(markdown.substring(currentIndex, link.start))
          sb.append("[${escapeMarkdownLabel(link.label)}](${link.url})")

          // Scanning resumes after the replaced span, so a link is never rescanned.
          currentIndex = link.end
          link = findNextLinkLocked(project, markdown, currentIndex, allowDirectoryLinks)
        }

        sb.append(markdown.substring(currentIndex))
        sb.toString()
      }
    }
  }

  // Linkify specific file paths in unlinked span.
  private suspend fun findNextLinkLocked(
    project: Project,
    markdown: String,
    offset: Int,
    allowDirectoryLinks: Boolean,
  ): MarkdownLink? {
    // quotedPathStart is the index of an opening backtick, pathStart the start of an unquoted
    // candidate, and fileSeparators the slash and backslash count in the current candidate; -1
    // means no candidate is open.
    var escaped = false
    var quotedPathStart = -1
    var pathStart = -1
    var fileSeparators = 0
    var i = offset
    while (i < markdown.length) {
      val c = markdown[i]
      // Fenced code blocks are skipped whole and all candidate state is reset; an unterminated
      // fence ends the scan.
      if (c == '`' && markdown.startsWith("```", i)) {
        if (quotedPathStart != -1) {
          quotedPathStart = -1
        }

        val endOfFence = markdown.indexOf("```", i + 3)
        if (endOfFence != -1) {
          i = endOfFence + 3
          pathStart = -1
          fileSeparators = 0
          escaped = false
          continue
        } else {
          i = markdown.length
          break
        }
      }

      // Before a '[' the pending unquoted candidate is resolved, since it ends here. Existing
      // links of the form [label](url) or [label][ref] are then jumped over so that they are not
      // linked a second time.
      if (c == '[' && !escaped && quotedPathStart == -1) {
        if (pathStart != -1) {
          if (fileSeparators >= 1) {
            val link = getPathAtLocked(project, markdown, pathStart, i, allowDirectoryLinks)
            if (link != null) {
              trackPathLocked(link.file)
              return link
            }
          }

          val pathStoreLink = matchPathStoreLinkLocked(project, markdown, pathStart, i, fileSeparators)
          if (pathStoreLink != null) {
            return pathStoreLink
          }
          pathStart = -1
          fileSeparators = 0
        }

        // We use a scanner approach to match link labels and definitions.
        // Markdown links can be complicated and require a full state machine to parse (e.g., nested
        // brackets or escaping), which is overkill in this context. It is easier to find the
        // closing characters and use this as a best-effort search, keeping in mind that skipping
        // rules (like fenced code) are already handled.
        val labelEnd = findClosingBracket(markdown, i + 1)
        if (labelEnd != -1 && labelEnd + 1 < markdown.length) {
          when (markdown[labelEnd + 1]) {
            '(' -> {
              val defEnd = findClosingParenthesis(markdown, labelEnd + 2)
              if (defEnd != -1) {
                i = defEnd + 1
                escaped = false
                continue
              }
            }
            '[' -> { // reference link
              val refEnd = findClosingBracket(markdown, labelEnd + 2)
              if (refEnd != -1) {
                i = refEnd + 1
                escaped = false
                continue
              }
            }
          }
        }
      }

      // A backslash never opens a candidate; it only counts as a separator inside one.
      when (c) {
        '\\' -> {
          if (quotedPathStart != -1 || pathStart != -1) fileSeparators++
        }
        '/' -> {
          if (quotedPathStart == -1 && pathStart == -1) {
            pathStart = i
            fileSeparators = 1
          } else {
            fileSeparators++
          }
        }
        else -> {
          // isPathCharacter decides which characters may open or extend an unquoted candidate.
          if (isPathCharacter(c)) {
            if (pathStart == -1 && quotedPathStart == -1) {
              pathStart = i
            }
          } else if (c == '`') {
            // A backtick right after an unescaped backslash closes any open quote without linking
            // it.
            if (escaped) {
              escaped = false
              quotedPathStart = -1
            } else if (quotedPathStart == -1) {
              // An opening backtick starts a quoted candidate and drops the unquoted one; the
              // quote's separators are counted afresh.
              quotedPathStart = i
              pathStart = -1
              fileSeparators = 0
              escaped = false
              i++
              continue
            } else {
              // At the closing backtick the exact content is checked on disk first, so a file
              // whose name ends in ":12" is preferred over a line reference.
              val content = markdown.substring(quotedPathStart + 1, i)
              val candidate = content.toFile()
              if (checkExistsLocked(candidate, allowDirectoryLinks)) {
                trackPathLocked(candidate)
                return createMarkdownPathLinkLocked(
                  markdown,
                  quotedPathStart,
                  i + 1,
                  project,
                  candidate,
                  false,
                  i,
                  "",
                )
              }

              val (defEnd, frag) = extractFragment(markdown, quotedPathStart + 1, i)
              val linkStr = markdown.substring(quotedPathStart + 1, defEnd)
              // A span is treated as possibly absolute if it had separators, starts with '/', or
              // looks like a drive path such as "C:\" or "C:/".
              val isPossiblyAbsolute =
                fileSeparators >= 1 ||
                  linkStr.startsWith("/") ||
                  (linkStr.length > 2 &&
                    linkStr[1] == ':' &&
                    (linkStr[2] == '\\' || linkStr[2] == '/'))

              if (isPossiblyAbsolute) {
                if (
                  linkStr.contains(".jar!/") ||
                    linkStr.startsWith("jrt:") ||
                    linkStr.startsWith("file:") ||
                    linkStr.startsWith("jar:")
                ) {
                  val url =
                    if (!linkStr.contains("://") && linkStr.contains("!/")) {
                      encodeUrl("jar://$linkStr")
                    } else {
                      encodeUrl(linkStr)
                    }

                  val label =
                    if (linkStr.startsWith("jrt:")) {
                      // For jrt spans, any ";element:" suffix is removed before the file name is
                      // taken as the label.
                      File(linkStr.substringBeforeLast(";element:")).name
                    } else {
                      File(linkStr).name
                    }

                  return MarkdownUrlLink(
                    markdown = markdown,
                    start = quotedPathStart,
                    end = i + 1,
                    label = label,
                    url = url,
                    file = null,
                  )
                }

                // The same check is repeated with the line fragment removed, and the fragment is
                // then carried into the link.
                val candidateFromLink = linkStr.toFile()
                if (checkExistsLocked(candidateFromLink, allowDirectoryLinks)) {
                  trackPathLocked(candidateFromLink)
                  return createMarkdownPathLinkLocked(
                    markdown,
                    quotedPathStart,
                    i + 1,
                    project,
                    candidateFromLink,
                    false,
                    defEnd,
                    frag,
                  )
                }
              }

              val pathStoreLink =
                matchPathStoreLinkLocked(
                  project,
                  markdown,
                  quotedPathStart,
                  i + 1,
                  fileSeparators,
                  isQuoted = true,
                )
              if (pathStoreLink != null) {
                return pathStoreLink
              }

              // A quote that cannot be linked is dropped and scanning continues after it.
              quotedPathStart = -1
              escaped = false
            }
          } else {
            // Any other character ends an unquoted candidate: a disk check is tried if it has
            // separators, then the PathStore.
            if (pathStart != -1) {
              if (fileSeparators >= 1) {
                val link = getPathAtLocked(project, markdown, pathStart, i, allowDirectoryLinks)
                if (link != null) {
                  trackPathLocked(link.file)
                  return link
                }
              }

              val pathStoreLink = matchPathStoreLinkLocked(project, markdown, pathStart, i, fileSeparators)
              if (pathStoreLink != null) {
                return pathStoreLink
              }
            }
            // The separator count is kept while a quote is still open, because the quoted
            // candidate still needs it.
            pathStart = -1
            if (quotedPathStart == -1) {
              fileSeparators = 0
            }
          }
        }
      }
      // True only after an odd run of backslashes, so "\\`" leaves the backtick unescaped.
      escaped = (c == '\\') && !escaped

      i++
    }
    // A candidate that runs to the end of the text is resolved here in the same order: disk first,
    // then the PathStore.
    if (pathStart != -1) {
      if (fileSeparators >= 1) {
        if (i == markdown.length && quotedPathStart != -1 && pathStart == quotedPathStart + 1) {
          return null
        }
        val link = getPathAtLocked(project, markdown, pathStart, i, allowDirectoryLinks)
        if (link != null) {
          if (i == markdown.length && link.file?.exists() != true) {
            return null
          }
          trackPathLocked(link.file)
          return link
        }
      }
      val pathStoreLink = matchPathStoreLinkLocked(project, markdown, pathStart, i, fileSeparators)
      if (pathStoreLink != null) {
        return pathStoreLink
      }
    }
    return null
  }

  // Only unquoted spans reach this method.
  private fun getPathAtLocked(
    project: Project,
    markdown: String,
    offset: Int,
    end: Int,
    allowDirectoryLinks: Boolean,
  ): MarkdownLink? {
    // Spans starting with "file:" are handled only in the quoted branch.
    if (markdown.regionMatches(offset, "file:", 0, 5, ignoreCase = false)) {
      return null
    }
    // Trailing characters are cut by trimPathEnd; nothing is left if the whole span is trimmed
    // away.
    val trimmedEnd = trimPathEnd(markdown, offset, end)
    if (offset == trimmedEnd) {
      return null
    }
    val path = markdown.substring(offset, trimmedEnd)
    var file = path.toFile()
    // The whole span is tried first, and only then the span without its line suffix; either way,
    // the link covers up to trimmedEnd.
    if (checkExistsLocked(file, allowDirectoryLinks)) {
      return createMarkdownPathLinkLocked(markdown, offset, trimmedEnd, project, file, false, trimmedEnd, "")
    }

    val (defEnd, frag) = extractFragment(markdown, offset, trimmedEnd)
    val pathStr = markdown.substring(offset, defEnd)
    file = pathStr.toFile()
    if (checkExistsLocked(file, allowDirectoryLinks)) {
      return createMarkdownPathLinkLocked(markdown, offset, trimmedEnd, project, file, false, defEnd, frag)
    }
    return null
  }

  private fun createMarkdownPathLinkLocked(
    markdown: String,
    start: Int,
    end: Int,
    project: Project,
    file: File,
    fileNameOnly: Boolean,
    pathEnd: Int,
    fragment: String,
  ): MarkdownPathLink {
    // The URL comes from fileToUrlString and has the fragment appended later; the virtual file, if
    // found, is used for the label.
    val url = fileToUrlString(file)
    val virtualFile = findVirtualFileSafely(url, project)
    var relative =
      if (fileNameOnly) {
        virtualFile?.name ?: file.name
      } else {
        virtualFile?.let { it.projectRelativePath(project) }
          ?: run {
            // Without a virtual file, the label is the canonical path relative to the base path:
            // base "/p" and file "/p/src/A.kt" give "src/A.kt". The base itself or a file outside
            // it keeps its full canonical path.
            val basePath = basePathOverride?.let { File(it).canonicalPath } ?: project.basePath?.let { File(it).canonicalPath }
            val canonicalFile = file.canonicalPath
            if (basePath != null && canonicalFile.startsWith(basePath) && canonicalFile != basePath) {
              canonicalFile.removePrefix(basePath).removePrefix("\\").removePrefix("/")
            } else {
              canonicalFile
            }
          }
      }

    val safeStart = start
    var safeEnd = end

    // Both strings drop the backticks of a quoted span; the second also stops where the line
    // fragment begins.
    val original = if (markdown[safeStart] == '`') markdown.substring(safeStart + 1, safeEnd - 1) else markdown.substring(safeStart, safeEnd)
    val originalWithoutFragment = if (markdown[safeStart] == '`') markdown.substring(safeStart + 1, pathEnd.coerceAtMost(safeEnd - 1)) else markdown.substring(safeStart, pathEnd.coerceAtMost(safeEnd))

    // Check if the path is absolute, including Windows drive paths (C:\, C:/) or
    // a path that starts with a slash or backslash or ~/.
    val isOriginalAbsolute = File(originalWithoutFragment).isAbsolute || originalWithoutFragment.startsWith("~/") ||
        originalWithoutFragment.startsWith("/") || originalWithoutFragment.startsWith("\\")
        || (originalWithoutFragment.length >= 3 && originalWithoutFragment[1] == ':' &&
            (originalWithoutFragment[2] == '\\' || originalWithoutFragment[2] == '/'));

    // Relative spans keep the label as the user wrote it, minus the fragment; only absolute ones
    // are replaced by the shorter computed label.
    if (!isOriginalAbsolute) {
      relative = originalWithoutFragment
    }

    // For directory paths, append a separator for nicer display.
    if ((original.endsWith("/") || original.endsWith("\\")) && !relative.endsWith("/") && !relative.endsWith("\\")) {
      // The separator is appended only for existing directories, using the same kind of separator
      // that ended the original span.
      if (checkExistsLocked(file, true) && file.isDirectory) {
        relative += if (original.endsWith("/")) "/" else "\\"
      }
    }

    // If the path was inside brackets `[ ]`, also include the brackets in the link.
    if (safeStart > 0 && markdown[safeStart - 1] == '[' && safeEnd < markdown.length && markdown[safeEnd] == ']') {
      // An odd number of backslashes before '[' means it is escaped, so the brackets are not
      // absorbed.
      var numBackslashesStart = 0
      var j = safeStart - 2
      while (j >= 0 && markdown[j] == '\\') {
        numBackslashesStart++
        j--
      }
      // The backslashes at the end of the path decide whether ']' is escaped; a directory path
      // ending in a backslash is still allowed.
      var numBackslashesEnd = 0
      var k = safeEnd - 1
      while (k >= 0 && markdown[k] == '\\') {
        numBackslashesEnd++
        k--
      }
      if (numBackslashesStart % 2 == 0 &&
        (numBackslashesEnd % 2 == 0 || (original.endsWith("\\") && checkExistsLocked(file, true) && file.isDirectory))) {
        // The link widens by one character on each side to replace the brackets.
        return MarkdownPathLink(markdown, safeStart - 1, safeEnd + 1, relative + fragment, url + fragment, file)
      }
    }

    return MarkdownPathLink(markdown, safeStart, safeEnd, relative + fragment, url + fragment, file)
  }

  // Cancellation is rethrown so that coroutine and IDE cancellation still propagate; any other
  // failure is logged and treated as no virtual file.
  private fun findVirtualFileSafely(url: String, project: Project): VirtualFile? {
    return try {
      findVirtualFile(url, project = project)
    } catch (e: CancellationException) {
      throw e
    } catch (e: ProcessCanceledException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to look up virtual file for $url", e)
      null
    }
  }
}

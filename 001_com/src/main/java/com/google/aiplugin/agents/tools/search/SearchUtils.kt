package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.tools.analyze.FileCriticReadinessProvider
import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadata
import com.google.studiobot.agentsdk.tools.Key
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.agentsdk.tools.ToolExecutionDataSnapshot
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.getUniqueFile
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.sanitizeFileName
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.select
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.io.path.bufferedWriter
import kotlin.time.Duration.Companion.seconds

/** Index value indicating that a line number or range is invalid. */
const val INVALID_LINE_NUMBER = -1

private val LOG = Logger.getInstance("#com.google.aiplugin.agents.tools.search.SearchUtils")

/** Key under which the length of the raw search result is stored in the tool execution data. */
val KEY_RAW_RESULT_LENGTH = Key.create<Int>("raw.result.length")

/** Line and text tied together into a single [Pair]. */
typealias LineAndText = Pair<Int, String>

val DEFAULT_LINE_AND_TEXT: LineAndText = LineAndText(INVALID_LINE_NUMBER, "")

/** Standard instructions for paging through results that were written to a file. */
const val PAGINATION_INSTRUCTIONS =
  "If the results exceed the response limit, the remainder is written to a plain text file " +
    "(one result per line) whose path is included in the response; read it in line ranges to " +
    "page through the results."

/** Shared lead-in for the response description of search tools. */
internal const val BASE_SEARCH_RESULT_DESCRIPTION =
  "A formatted plain text string with search results grouped by semantic root " +
    "(Project source, Gradle, Android SDK) where each entry includes "

/**
 * Shared `symbol` argument description for symbol-resolution tools. Documents the symbol-naming
 * conventions (no parentheses, `#` to separate class from member, etc.).
 */
const val SYMBOL_ARG_DESCRIPTION =
  "The name of the declaration to find (e.g. \"MyClass\") or its fully qualified name " +
    "(e.g. \"com.example.MyClass#myMethod\"). Do not include parentheses, parameter lists or " +
    "types (use \"song\", not \"song(String?)\"). Use '#' to separate a class from its member. " +
    "For common names, use the fully qualified name to narrow the results. Matching is " +
    "case-insensitive."

private const val VIRTUAL_FILE_PATH_SEPARATOR = "/"

/** Delimiters that end a Gradle path prefix in [sanitizeSymbol]. */
private val GRADLE_PREFIX_DELIMITERS = charArrayOf(' ', '\t', '\n', '(', '#', '[', '{')

/** Delimiters for [sanitizeSymbol]'s trailing partial-declaration truncation. */
private val SYMBOL_TRUNCATION_DELIMITERS = charArrayOf(' ', '\t', '\n', '(', ':', '[', '{')

// Characters that have special meaning in Java regex syntax.
private const val REGEX_SPECIAL_CHARS = "\\^\$.|?*+()[]{}"

val REGEX_SPECIAL_CHAR_ARRAY = REGEX_SPECIAL_CHARS.toCharArray()

// Note for search tools that were stopped by the idle canceller.
val SEARCH_STOPPED_WHEN_IDLE_NOTE =
  "Note: The search was stopped after making no progress for 90 seconds, so the results above " +
    "may be incomplete."

/** Note prefix for results computed while the project readiness is transient. */
const val TRANSIENT_RESULTS_NOTE_PREFIX =
  "Note: These results might not be up-to-date."

fun formatRegexSyntaxError(
  pattern: String,
  description: String?,
  paramName: String? = null,
  isGlob: Boolean = false,
): String {
  val desc = description ?: "Syntax error"
  val target =
    if (paramName != null) {
      "in '$paramName' : '$pattern'"
    } else {
      "'$pattern'"
    }
  val patternType = if (isGlob) "path pattern" else "regular expression"
  return "Invalid $patternType $target ($desc)"
}

/**
 * Checks a single regex pattern for syntax errors. Returns a warning string, or null if the
 * pattern is valid or empty.
 */
private fun checkRegexPattern(pattern: String, paramName: String? = null): String? {
  if (pattern.isEmpty()) return null
  return try {
    Pattern.compile(pattern)
    null
  } catch (e: PatternSyntaxException) {
    // Append fallback note so the final warning reflects the actual behavior.
    "${formatRegexSyntaxError(pattern, e.description, paramName)}\nFalling back to literal match."
  }
}

/**
 * Checks a list of named glob/regex patterns for syntax errors. Each error is formatted with the
 * corresponding argument name. Returns a non-null (possibly empty) list of warning strings.
 * Empty patterns are skipped without producing warnings.
 */
fun checkGlobPatterns(
  vararg namedPatterns: Pair<PatternToolArgument, String>
): List<String> {
  return namedPatterns.mapNotNull { (argument, pattern) ->
    if (pattern.isEmpty()) {
      null
    } else if (!argument.isGlob) {
      // Non-glob arguments are validated as regular expressions.
      checkRegexPattern(pattern, argument.argName)
    } else {
      try {
        // Glob arguments are checked by compiling the same regex that matching will use later, so
        // the warning matches the runtime behaviour.
        Regex(buildGlobRegexString(pattern), RegexOption.IGNORE_CASE)
        null
      } catch (e: PatternSyntaxException) {
        formatRegexSyntaxError(pattern, e.description, argument.argName, isGlob = true)
      }
    }
  }
}

/** Appends regex warnings to a result message, using a default message if it is blank. */
fun appendRegexWarnings(message: String, warnings: List<String>): String {
  if (warnings.isEmpty()) return message
  val baseMessage = message.ifBlank { "No matches found" }
  return buildString {
      append(baseMessage)
      warnings.forEach { append("\nNote: $it") }
    }
}

/**
 * Ensures the pattern is a valid regex. If not, returns a literal (escaped) version.
 */
fun sanitize(pattern: String): String {
  return try {
    Pattern.compile(pattern)
    pattern
  } catch (e: PatternSyntaxException) {
    Regex.escape(pattern)
  }
}

/**
 * Extracts the symbol-name head from [symbol], dropping any Gradle path prefix and
 * partial-declaration text.
 */
fun sanitizeSymbol(symbol: String): String {
  // Both "Class::member" and "Class#member" become "#"-separated here. A leading ":" marks a
  // Gradle path, for example ":app:lib:Foo#bar", which keeps only "Foo#bar".
  var normalized = symbol.trim().replace("::", "#")
  if (normalized.startsWith(":")) {
    val endOfTarget = normalized.indexOfAny(GRADLE_PREFIX_DELIMITERS)
    val lastColon =
      if (endOfTarget != -1) normalized.lastIndexOf(':', endOfTarget) else normalized.lastIndexOf(':')
    // If the text ends in a colon, for example ":app:", the substring is empty, so the result
    // falls back to the colon-stripped path "app".
    normalized = normalized.substring(lastColon + 1).ifEmpty { normalized.trim(':') }
  }
  normalized = normalized.removePrefix("#")
  // Declaration text after the name is cut off, so "foo(x: Int)" becomes "foo" and "val x: Int"
  // becomes "val".
  val index = normalized.indexOfAny(SYMBOL_TRUNCATION_DELIMITERS)
  return if (index != -1) normalized.substring(0, index) else normalized
}

/** Whether the string contains no regex meta characters (so literal matching is correct). */
fun String.isLiteral(): Boolean = none { it in REGEX_SPECIAL_CHARS }

fun toPatternKind(pattern: String?): ToolSpecificMetadata.PatternKind? =
  if (pattern.isNullOrBlank()) {
    null
  } else if (pattern.isLiteral()) {
    ToolSpecificMetadata.PatternKind.LITERAL
  } else {
    ToolSpecificMetadata.PatternKind.REGEX
  }

// Returns true if the filePattern is empty, matches the relative path of the virtual file
// within the project, after converting from glob to regex.
fun matchesPattern(project: Project, virtualFile: VirtualFile, pattern: String): Boolean {
  if (pattern.isEmpty()) return true
  // Calculate path relative to project base path
  val relativePath = virtualFile.projectRelativePath(project)
  // Convert the glob to a regex
  val regex = convertGlobToRegex(pattern)
  return regex.matches(relativePath)
}

private fun buildGlobRegexString(glob: String): String {
  val regex = StringBuilder("^")
  var braceLevel = 0
  var i = 0
  while (i < glob.length) {
    when (val c = glob[i]) {
      '*' -> {
        if (i + 1 < glob.length && glob[i + 1] == '*') {
          i++
          // "**/" matches no folder or any number of them, so "src/**/*.kt" matches "src/A.kt".
          if (i + 1 < glob.length && glob[i + 1] == '/') {
            regex.append("(.*/)?")
            i++
          } else {
            regex.append(".*")
          }
        } else {
          regex.append("[^/]*")
        }
      }
      '?' -> regex.append(".")
      '{' -> {
        regex.append("(")
        braceLevel++
      }
      '}' -> {
        // An unmatched "}" is kept as a literal brace instead of closing a group that was never
        // opened.
        if (braceLevel > 0) {
          regex.append(")")
          braceLevel--
        } else {
          regex.append("}")
        }
      }
      ',' -> regex.append("|")
      '(',
      ')',
      '|',
      '^',
      '$',
      '+',
      '\\',
      '.' -> {
        regex.append("\\").append(c)
      }
      else -> regex.append(c)
    }
    i++
  }
  // Unclosed "{" groups are closed here so that a glob like "{a,b" still compiles.
  repeat(braceLevel) { regex.append(")") }
  regex.append("$")
  return regex.toString()
}

fun convertGlobToRegex(glob: String): Regex {
  return try {
    Regex(buildGlobRegexString(glob), RegexOption.IGNORE_CASE)
  } catch (e: PatternSyntaxException) {
    // If the built pattern is invalid, fall back to a literal match to avoid a crash.
    Regex("^" + Regex.escape(glob) + "$", RegexOption.IGNORE_CASE)
  }
}

/** Writes [list] as JSON lines in a file in the tool's storage directory. */
fun <T> writeJsonl(
  sessionStorage: SessionStorage,
  step: MutableToolCallStep,
  list: List<T>,
  serializer: KSerializer<T>,
): Path {
  val file = sessionStorage.getToolStorage(step).getUniqueFile(
    sanitizeFileName(step.toolName),
    "jsonl"
  )
  file.bufferedWriter().use { writer ->
    for (item in list) {
      writer.write(Json.encodeToString(serializer, item))
      writer.newLine()
    }
  }
  return file
}

// Flattens content into a single line by trimming line ends, dropping empty lines and joining
// the rest with an escaped newline.
private fun String.toSingleLine(): String =
  lines().map { it.trimEnd() }.filterNot { it.isEmpty() }.joinToString("\\n")

/** Writes [list] in a plain text file in the tool's storage directory, one item per line. */
fun writePlainText(sessionStorage: SessionStorage, step: MutableToolCallStep, list: List<String>): Path {
  val file =
    sessionStorage.getToolStorage(step).getUniqueFile(
      sanitizeFileName(step.toolName),
      "txt",
    )
  file.bufferedWriter().use { writer ->
    for (item in list) {
      writer.write(item.toSingleLine())
      writer.newLine()
    }
  }
  return file
}

/**
 * Returns a pair containing as many items as possible from [items] that fit within the
 * [maxOutputChars] limit after the [formatResponse] function is applied, and the actual formatted
 * string produced by [formatResponse] for those items. Returns an empty list and a formatted
 * string if [items] is empty or [maxCount] is not positive.
 *
 * @param items The source list of items.
 * @param maxCount The maximum number of items to consider for formatting.
 * @param maxOutputChars The maximum character length allowed for the final formatted string.
 * @param formatResponse The function to format a list of items into a string.
 * @param T The type of items in the list.
 * @return A pair containing the list of items that fit the limit and their formatted string.
 */
fun <T> takeResultsNotExceedingFormattedLimit(
  items: List<T>,
  maxCount: Int,
  maxOutputChars: Int,
  formatResponse: (List<T>) -> String,
): Pair<List<T>, String> {

  if (items.isEmpty() || maxCount <= 0) {
    return Pair(emptyList(), formatResponse(emptyList()))
  }

  val candidates = items.take(maxCount)

  // 1. Try to format the full list of candidates first.
  val fullFormatted = formatResponse(candidates)
  if (fullFormatted.length <= maxOutputChars) {
    // The full list fits, return it.
    return Pair(candidates, fullFormatted)
  }

  // 2. If the full list is too large, use binary search to find the largest N that fits.
  var low = 1 // Start with at least one item.
  // The full candidate list is already known not to fit, so the search only considers counts from
  // 1 to size - 1.
  var high = candidates.size - 1
  // Initialize with a null result, to be filled when a valid N is found.
  var bestN = 0
  var bestFormatted: String? = null
  // This caps the number of format calls at four beyond the full attempt. The result is the
  // largest fitting count seen within those trials, which may not be the true maximum.
  val maxTrials = 4
  var formatTrials = 0

  // Binary search for the number of items that fits, with a limited number of format calls.
  while (low <= high && formatTrials < maxTrials) {
    val mid = (low + high) / 2
    val subList = candidates.take(mid)
    val formatted = formatResponse(subList)

    if (formatted.length <= maxOutputChars) {
      // This count fits, try a larger one.
      bestN = mid
      bestFormatted = formatted
      low = mid + 1
    } else {
      // This count is too large, try a smaller one.
      high = mid - 1
    }
    formatTrials++
  }

  // 3. Construct the final result from the best N found.
  val finalN = if (bestN > 0) bestN else 1
  val finalFormatted =
    bestFormatted ?: if (candidates.size == 1) fullFormatted else formatResponse(candidates.take(1))

  return Pair(candidates.take(finalN), finalFormatted)
}

/**
 * The path of the content root containing [file] (or the project's workspace file). Falls back to
 * the project's base path when there is no file to look up.
 */
fun Project.getRepositoryPath(file: VirtualFile? = null): String? {
  val workSpaceFile = file ?: workspaceFile ?: return basePath
  val contentRoot = runReadActionBlocking {
    ProjectFileIndex.getInstance(this).getContentRootForFile(workSpaceFile)
  }
  return contentRoot?.path
}

fun formatSearchResults(
  shownResultsCount: Int,
  totalResultsCount: Int,
  fileContainingFullResults: Path?,
  budget: LineCountBudget,
  formatResults: () -> String,
): String {
  val result = buildString {
    // Format and add the size of the whole result.
    if (totalResultsCount > shownResultsCount) {
      append("There are $totalResultsCount results. ")
      if (fileContainingFullResults != null) {
        val formattedLineCount = getFormattedLineCount(fileContainingFullResults, budget)
        val lineCountText = formattedLineCount?.let { " ($it)" } ?: ""
        append("You can obtain the full list by reading this file:\n" +
          "$fileContainingFullResults${lineCountText}\n")
      }
      append("Here are the first $shownResultsCount results:\n\n")
    }
    append(formatResults())
  }
  return result.trim()
}

/** Formats search results into a [String], grouped by semantic root and path. */
fun <T> formatSearchResults(
  project: Project,
  results: Map<String, List<SearchToolResult<T>>>,
  shownResultsCount: Int,
  totalResultsCount: Int,
  fileContainingFullResults: Path?,
  budget: LineCountBudget,
): String {
  return formatSearchResults(
    shownResultsCount,
    totalResultsCount,
    fileContainingFullResults,
    budget,
  ) {
    formatResultsBySemanticRoot(project, results)
  }
}

/**
 * Formats grouped results into a [String]. Results are classified into their semantic roots,
 * grouped by their longest common ancestor (LCA) path, and formatted into a [String] with the
 * more compact of two groupings per root.
 *
 * The classification logic is:
 * 1. Results under a content root labelled as [SemanticRoot.GeneratedFiles] are directly assigned
 *    to that semantic root without any path-based prefix matching.
 * 2. All other results are classified by path into their respective semantic roots (e.g.
 *    [SemanticRoot.Gradle], [SemanticRoot.AndroidSdk]); those matching none of them belong to
 *    [SemanticRoot.ProjectSource] when they have a content root, or stay unclassified otherwise.
 */
fun <T> formatResultsBySemanticRoot(
  project: Project,
  results: Map<String, List<SearchToolResult<T>>>,
): String {
  if (results.isEmpty() || results.values.all { it.isEmpty() }) {
    return "No matches found"
  }
  // 1. Get the paths for all classifiable semantic roots.
  val gradlePath = AndroidGradleSemanticRootProvider.current()?.getGradlePath(project)
  val androidSdk = AndroidGradleSemanticRootProvider.current()?.getAndroidSdkPath()
  // Longer paths come first, so a root nested inside another root claims its results before the
  // outer root does.
  val nonProjectSemanticRoots = listOfNotNull(
    gradlePath?.let { SemanticRoot.Gradle to it },
    androidSdk?.let { SemanticRoot.AndroidSdk to it }
  )
    .sortedByDescending { it.second.length }

  val finalGroupedResults = mutableMapOf<SemanticRoot, MutableList<SearchResultGroup<T>>>()
  val resultsWithoutDeduplication = mutableMapOf<SemanticRoot, MutableList<SearchToolResult<T>>>()
  for ((originalContentRoot, resultsUnderRoot) in results) {
    if (resultsUnderRoot.isEmpty()) continue

    // First try to resolve semantic root from content root instead of content root path.
    val (overriddenSemanticRoot, contentRoot) = parseContentRoot(originalContentRoot)
    // Generated-file roots skip path matching. Every other root is split by the Gradle and SDK
    // paths.
    if (overriddenSemanticRoot == SemanticRoot.GeneratedFiles) {
      classifyResultsForRoot(
        resultsWithoutDeduplication,
        finalGroupedResults,
        overriddenSemanticRoot,
        resultsUnderRoot
      )
    } else {
      // No source directory override. Group the results into all available semantic roots.
      val subGrouped = groupResultsBySemanticRoots(
        resultsUnderRoot,
        nonProjectSemanticRoots
      )

      for ((root, rootResults) in subGrouped) {
        // If we found a content root but it wasn't classified into a known non-project root
        // (Gradle, AndroidSdk, etc), it defaults to ProjectSource. Otherwise, use the assigned root.
        val targetRoot =
          if (root == SemanticRoot.Unclassified && contentRoot != null) {
            SemanticRoot.ProjectSource
          } else {
            root
          }
        classifyResultsForRoot(resultsWithoutDeduplication, finalGroupedResults, targetRoot, rootResults)
      }
    }
  }
  // Group the collected results (those that do not go through deduplication) as one group per root.
  for ((root, resultsUnderRoot) in resultsWithoutDeduplication) {
    addGroup(finalGroupedResults, root, resultsUnderRoot)
  }

  // Now, we have all the info needed to output the results in the final grouped format.
  // We'll do that depending on different strategies to choose the optimal grouping approach.
  val formattedRoots = selectOptimalGroupingApproach(finalGroupedResults)
  return formattedRoots.joinToString("").trim()
}

/** Tries two approaches and returns the most succinct one. */
private fun <T> selectOptimalGroupingApproach(
  finalGroupedResults: Map<SemanticRoot, List<SearchResultGroup<T>>>
): MutableList<String> {
  val formattedRoots = mutableListOf<String>()
  // Format each semantic root.
  for (root in SemanticRoot.entries) {
    val groupsOption1 = finalGroupedResults[root] ?: continue
    if (groupsOption1.isEmpty()) continue

    // Don't bother reformatting if unclassified.
    if (root == SemanticRoot.Unclassified) {
      val str1 = formatSemanticRoot(root, groupsOption1)
      formattedRoots.add(str1)
      // This mutates the results. Their path fields become paths relative to the group after this
      // call.
      applyGroupingPathsToResults(groupsOption1)
      continue
    }

    // Option 1.
    val str1 = formatSemanticRoot(root, groupsOption1)

    // Option 2. Regroup all results under the root with a single common ancestor.
    val allRootResults = groupsOption1.flatMap { it.results }
    val option2GroupedResults = mutableMapOf<SemanticRoot, MutableList<SearchResultGroup<T>>>()
    addGroup(option2GroupedResults, root, allRootResults)
    val groupsOption2 = option2GroupedResults[root] ?: emptyList()
    val str2 = formatSemanticRoot(root, groupsOption2)

    // Both layouts are formatted and the shorter one is kept.
    if (str2.length < str1.length) {
      formattedRoots.add(str2)
      // The chosen grouping rewrites each result's path to its display path, so this must run only
      // once per result, after the choice is made.
      applyGroupingPathsToResults(groupsOption2)
    } else {
      // Prefer option 1 on a tie.
      formattedRoots.add(str1)
      applyGroupingPathsToResults(groupsOption1)
    }
  }
  return formattedRoots
}

/** Formats the groups under a single semantic root. */
private fun <T> formatSemanticRoot(
  root: SemanticRoot,
  groups: List<SearchResultGroup<T>>,
): String {
  val builder = StringBuilder()
  if (groups.isEmpty()) return ""
  builder.append("[${root.description}]").append('\n')
  for (group in groups.sortedBy { it.path }) {
    appendFormattedGroup(builder, group.path, group.results, group.resultPaths)
  }
  builder.append('\n')
  return builder.toString()
}

/**
 * Parses a content root of the form `label:path` into its semantic root and the actual
 * filesystem path. Without a known label, the whole string is the path.
 */
private fun parseContentRoot(originalContentRoot: String?): Pair<SemanticRoot?, String?> {
  if (originalContentRoot == null) return null to null
  val colonIndex = originalContentRoot.indexOf(':')
  if (colonIndex == -1) return null to originalContentRoot
  val label = originalContentRoot.substring(0, colonIndex)
  // An empty or unknown label means the colon belongs to the path itself, for example "C:\\x", so
  // the string is kept whole.
  val root = if (label.isNotEmpty()) SemanticRoot.entries.find { it.label == label } else null

  return if (root != null) {
    root to originalContentRoot.substring(colonIndex + 1)
  } else {
    // Prefix is not a known root, or is empty. It's a Windows drive or absolute path.
    null to originalContentRoot
  }
}

/**
 * Helper to add a single result or group to the output tree.
 */
private fun <T> addGroup(
  map: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
  root: SemanticRoot,
  resultsToGroup: List<SearchToolResult<T>>
) {
  // A single result is its own group, with the full path as both the label and the display path.
  if (resultsToGroup.size == 1) {
    val result = resultsToGroup.single()
    map.getOrPut(root) { mutableListOf() }.add(SearchResultGroup(result.path, resultsToGroup, listOf(result.path)))
  } else {
    val pathsInGroup = resultsToGroup.map { it.path }
    val commonAncestor = findLongestCommonAncestor(pathsInGroup)
    groupWithCommonAncestor(map, commonAncestor, resultsToGroup, root)
  }
}

/**
 * Helper to add a group to the output tree.
 */
private fun <T> groupWithCommonAncestor(
  map: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
  commonAncestor: String,
  resultsToGroup: List<SearchToolResult<T>>,
  root: SemanticRoot
) {
  // An empty ancestor, meaning no shared directory, produces a group labelled "" whose members are
  // each shown with their full path.
  if (commonAncestor.isEmpty()) {
    val list = map.getOrPut(root) { mutableListOf() }
    list.add(
      SearchResultGroup("", resultsToGroup, resultsToGroup.map { it.path })
    )
  } else {
    val displayPaths =
      resultsToGroup.map { result ->
        val path = result.path.substring(commonAncestor.length)
        // Avoid making empty paths (i.e. the current file.)
        if (path == "/") path else path.removePrefix("/")
      }
    map.getOrPut(root) { mutableListOf() }
      .add(
        SearchResultGroup(commonAncestor, resultsToGroup, displayPaths),
      )
  }
}

/**
 * Groups a list of search results by their associated [SemanticRoot] based on path matching.
 *
 * This function iterates through the provided [results] and classifies each
 * [SearchToolResult] into a specific semantic bucket (e.g., project source, Gradle scripts).
 * Each result is assigned to the FIRST root found in the [semanticRoots] list whose path
 * matches the prefix of the result's path. To ensure correct partition matching,
 * callers should pass [semanticRoots] already sorted by path length descending.
 *
 * @param results The list of search results to be classified.
 * @param semanticRoots A list of pairs, where each pair contains a [SemanticRoot] and its corresponding path string.
 * @return A [Map] where keys are the matched [SemanticRoot]s and values are the lists of
 *         [SearchToolResult]s belonging to that bucket.
 */
private fun <T> groupResultsBySemanticRoots(
  results: List<SearchToolResult<T>>,
  semanticRoots: List<Pair<SemanticRoot, String>>,
): Map<SemanticRoot, List<SearchToolResult<T>>> {
  val groupedResults = LinkedHashMap<SemanticRoot, MutableList<SearchToolResult<T>>>()
  for (result in results) {
    var foundRoot = false
    for ((root, rootPath) in semanticRoots) {
      // Only whole path segments match, so "/sdk2/x" does not fall under the root "/sdk".
      if (result.path == rootPath || result.path.startsWith("$rootPath/")) {
        groupedResults.getOrPut(root) { mutableListOf() }.add(result)
        foundRoot = true
        break
      }
    }
    if (!foundRoot) {
      groupedResults.getOrPut(SemanticRoot.Unclassified) { mutableListOf() }.add(result)
    }
  }
  return groupedResults
}

/**
 * Computes the longest common ancestor (LCA) path from a list of [paths].
 *
 * This function identifies the deepest directory level shared by all [paths]. If the resulting
 * prefix is redundant (e.g. a drive letter or root slash), an empty string is returned to
 * indicate that no meaningful grouping ancestor could be found.
 */
fun findLongestCommonAncestor(paths: List<String>): String {
  // A single path is its own ancestor, and an empty list gives "".
  if (paths.size <= 1) return paths.firstOrNull() ?: ""

  val commonAncestor = paths.reduce { acc, path -> acc.commonPrefixWith(path) }
  // We only want common "directory" ancestors.
  val prefixWithSlash = commonAncestor + "/"
  // For "/a/b" and "/a/b/c" the prefix "/a/b" is a whole segment. For "/a/file" and "/a/file2" the
  // prefix "/a/file" is not, so it is trimmed back to "/a".
  val isFullSegment = paths.all { it == commonAncestor || it.startsWith(prefixWithSlash) }

  val lca =
    if (isFullSegment) {
      commonAncestor.removeSuffix("/")
    } else {
      // If we only have a prefix match mid-segment (e.g. /path/to/file and /path/to/file2),
      // we back up to the last separator to ensure we group at the directory level.
      commonAncestor.substringBeforeLast("/", "")
    }
  // If the LCA is empty or a raw windows drive like "C:", return nothing.
  return if (lca.isEmpty() || lca.matches("^[a-zA-Z]:$".toRegex())) "" else lca
}

private fun <T> appendFormattedGroup(
  builder: StringBuilder,
  label: String,
  resultsInGroup: List<SearchToolResult<T>>,
  displayPaths: List<String>,
) {
  if (resultsInGroup.isEmpty()) return

  // Case 1: No common ancestor. Each result is listed with its own display path.
  if (label.isEmpty()) {
    for (i in resultsInGroup.indices) {
      val result = resultsInGroup[i]
      val displayPath = displayPaths[i]
      val lineCountSuffix = result.lineCount?.let { " ($it)" } ?: ""
      builder.append("  $displayPath$lineCountSuffix")
      val textForResults = result.formatAllResults("    ")
      if (textForResults.isBlank()) {
        builder.append('\n')
      } else {
        builder.append(":\n$textForResults")
      }
    }
    return
  }

  // Case 2: A group with a common ancestor. `label` is the common ancestor path.
  builder.append(label)
  // A lone result prints its text indented by two spaces directly after the label. Multiple
  // results are each indented under their display path.
  if (resultsInGroup.size == 1) {
    // Sub-case 2a: Only one result in this group. Let [formatAllResults] handle indentation.
    val singleResult = resultsInGroup.single()
    val lineCountSuffix = singleResult.lineCount?.let { " ($it)" } ?: ""
    builder.append(lineCountSuffix)
    val textForResults = singleResult.formatAllResults("  ")
    if (textForResults.isBlank()) {
      builder.append('\n')
    } else {
      builder.append(":\n$textForResults")
    }
  } else {
    // Sub-case 2b: Multiple results. Indent each list.
    builder.append(":").append('\n')
    for (i in resultsInGroup.indices) {
      val result = resultsInGroup[i]
      val displayPath = displayPaths[i]
      val lineCountSuffix = result.lineCount?.let { " ($it)" } ?: ""
      builder.append("  $displayPath$lineCountSuffix")
      val textForResults = result.formatAllResults("    ")
      if (textForResults.isBlank()) {
        builder.append('\n')
      } else {
        builder.append(":\n$textForResults")
      }
    }
  }
}

/**
 * Takes a snapshot with [snapshotProvider] every 30 seconds and calls [action] whenever it changed.
 * After three unchanged snapshots in a row (90 seconds), calls [onIdle] and stops. Returns `null`
 * when the tool timeout monitor is disabled.
 */
fun <T> CoroutineScope.createMonitorJob(
  snapshotProvider: () -> T,
  onIdle: (CancellationException) -> Unit,
  dispatcher: CoroutineDispatcher = Dispatchers.Default,
  action: suspend (T) -> Unit,
): Job? {
  // Skip the monitor if the flag is off.
  if (!StudioBotFlags.getInstance().isToolTimeoutMonitorEnabled()) {
    return null
  }
  return launch(dispatcher) {
    var lastSnapshot: T? = null
    var consecutiveIdleCount = 0

    while (true) {
      // The first check runs after 30 seconds. Three equal snapshots in a row, about 90 seconds,
      // trigger onIdle.
      delay(30.seconds)

      val currentSnapshot = snapshotProvider()
      // The first snapshot is compared with null, so a non-null snapshot always counts as
      // progress. Idle snapshots do not call action.
      if (currentSnapshot == lastSnapshot) {
        consecutiveIdleCount++
        if (consecutiveIdleCount >= 3) {
          val idleSignal = "Search tool call idle for 90s, canceling."
          LOG.warn(idleSignal)
          onIdle(CancellationException(idleSignal))
          return@launch
        }
        continue
      }

      consecutiveIdleCount = 0
      lastSnapshot = currentSnapshot

      action(currentSnapshot)
    }
  }
}

/**
 * Receives items from a channel until it is closed or the idle signal of [idleStop] completes.
 *
 * If the channel is closed normally the function returns normally. If the channel is closed
 * *exceptionally* the underlying exception is rethrown at the call site. Lets us cancel a hung
 * underlying search.
 *
 * @param action called for each received element. Returning `false` stops receiving.
 */
suspend fun <E> ReceiveChannel<E>.receiveUntilClosedOrIdle(
  idleStop: SearchIdleStop,
  action: suspend (E) -> Boolean,
) {
  while (true) {
    // Whichever happens first wins. A completed idle signal returns null and ends receiving
    // without draining the channel.
    val result = select<ChannelResult<E>?> {
      onReceiveCatching { it }
      idleStop.idle.onAwait { null }
    } ?: return
    // A normal close returns, while a close with a cause rethrows that cause to the caller.
    if (result.isClosed) {
      val exception = result.exceptionOrNull()
      if (exception != null) {
        throw exception
      } else {
        return
      }
    }
    if (!action(result.getOrThrow())) {
      return
    }
  }
}

/** Appends the idle-stop note to [this] when [stoppedWhenIdle] is true. */
fun String.withIdleNoteIf(stoppedWhenIdle: Boolean): String =
  if (stoppedWhenIdle) {
    this + "\n\n" + SEARCH_STOPPED_WHEN_IDLE_NOTE
  } else {
    this
  }

/**
 * Appends a note to [this] if [projectReadiness] is a transient readiness and the note is not
 * already present.
 */
fun String.withReadinessNoteIfTransient(
  projectReadiness: FileCriticReadinessProvider.Readiness?,
): String {
  return if (
    projectReadiness?.severity == FileCriticReadinessProvider.Severity.TRANSIENT &&
    !this.contains(TRANSIENT_RESULTS_NOTE_PREFIX)
  ) {
    "$this\n\n$TRANSIENT_RESULTS_NOTE_PREFIX (${projectReadiness.message})"
  } else {
    this
  }
}

/**
 * Extracts the search response data (response length and raw result length) of a completed search
 * step. Returns `null` when neither length is available.
 */
fun ToolCallStep.extractSearchResponseData(
  executionData: ToolExecutionDataSnapshot?,
): ToolSpecificMetadata.SearchResponseData? {
  val responseLength: Int? = response.message?.length
  val rawResultLength: Int? = executionData?.get(KEY_RAW_RESULT_LENGTH)
  return if (responseLength == null && rawResultLength == null) {
    null
  } else {
    ToolSpecificMetadata.SearchResponseData(responseLength, rawResultLength)
  }
}

private fun <T> classifyResultsForRoot(
  resultsWithoutDeduplication: MutableMap<SemanticRoot, MutableList<SearchToolResult<T>>>,
  finalGroupedResults: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
  root: SemanticRoot,
  resultsUnderRoot: List<SearchToolResult<T>>,
) {
  // A single result under a root is deferred so it can later be grouped with the other singletons
  // of that root. Larger lists are grouped immediately.
  if (resultsUnderRoot.size == 1) {
    resultsWithoutDeduplication.getOrPut(root) { mutableListOf() }.add(resultsUnderRoot.single())
  } else {
    addGroup(finalGroupedResults, root, resultsUnderRoot)
  }
}

private fun <T> applyGroupingPathsToResults(groups: List<SearchResultGroup<T>>) {
  for (group in groups) {
    for (i in group.results.indices) {
      group.results[i].path = group.resultPaths[i]
    }
  }
}

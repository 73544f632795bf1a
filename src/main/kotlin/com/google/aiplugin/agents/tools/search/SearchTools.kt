/*
 * Implements the project search tools grep, find_files, list_files, find_declaration and
 * code_search. Each handler first posts a SearchPayload holding only its terms, then gathers
 * results, posts a second payload with SearchResult entries and a total, and answers with text.
 * File walks go through searchableFiles, which prunes hidden, build-output and excluded folders,
 * while declaration lookups run inside readAction. Every tool but list_files builds its text with
 * answer, which shows as many matches as fit in MAX_SEARCH_OUTPUT_CHARS and writes every collected
 * match to a session file when not all are shown.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.analyze.FileCriticReadinessProvider
import com.google.aiplugin.agents.tools.exclusionError
import com.google.aiplugin.agents.tools.resolveFile
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.psi.PsiElement
import java.io.File
import java.nio.file.Files
import kotlin.io.path.name
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The most characters a search answers with; the whole result goes to a file that the answer names. */
const val MAX_SEARCH_OUTPUT_CHARS = 20_000

/** The most results a search collects. */
const val MAX_SEARCH_RESULTS = 1600

/** The matches of one file, as "line N: text" lines. */
@Serializable
data class LineSearchResult(override var path: String, override val results: List<Pair<Int, String>>, override val lineCount: String? = null) :
  SearchToolResult<Pair<Int, String>> {
  override fun formatAllResults(indentation: String): String =
    results.joinToString("") { (line, text) -> (if (line == INVALID_LINE_NUMBER) text else "line $line: ${text.trim()}").prependIndent(indentation) + "\n" }
}

object LineSearchResultSerializer : SearchToolResultSerializer<Pair<Int, String>, LineSearchResult>(LineSearchResult.serializer())

/** The payload of the search tools. */
@Serializable
data class SearchPayload<T>(
  override val args: T,
  val toolName: String,
  override val terms: List<String>,
  override val searchResults: List<SearchResult> = emptyList(),
  override val totalResultsCount: Int = searchResults.size,
  val arguments: Map<String, String> = emptyMap(),
) : SearchToolCallPayload<T>, PathProviderPayload {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  override val runningDisplayText: String
    get() = "Searching for ${terms.joinToString()}"

  /**
   * Singular only for exactly one: 1 gives "Found 1 result for x", and 0 gives "Found 0 results
   * for x".
   */
  override val completedDisplayText: String
    get() = "Found $totalResultsCount result${if (totalResultsCount == 1) "" else "s"} for ${terms.joinToString()}"

  override fun serializeArguments(): Map<String, String> = arguments

  /**
   * grep yields one SearchResult per matching line, so distinct keeps each file once.
   */
  override suspend fun getPaths(project: Project): List<File> = searchResults.map { File(it.absoluteFilePath) }.distinct()
}

/** The files below [root] that a search goes through: not hidden, not build output, and not left out by `.aiexclude` or `.gitignore`. */
private fun ToolContext.searchableFiles(root: File, includeDirectories: Boolean = false): Sequence<File> {
  // These names are pruned only as folders; a file named "build" is still searched.
  val skipped = setOf("build", "out", "target", "node_modules")
  // onEnter decides whether to descend, so a rejected folder skips its whole subtree. The root is
  // always entered, even if it is hidden or named like build output. Only folders are tested for a
  // leading dot, so hidden files inside entered folders still pass. The filter then drops the root
  // itself and checks every remaining entry against the exclusions.
  return root.walkTopDown()
    .onEnter { dir -> dir == root || (!dir.name.startsWith(".") && dir.name !in skipped && exclusionError(dir) == null) }
    .filter { (includeDirectories || it.isFile) && it != root && exclusionError(it) == null }
}

/**
 * Falls back to the file's own path when the project has no base path or no relative path exists.
 * Otherwise separators become "/", so include and exclude globs match the same way on every OS.
 */
private fun ToolContext.relativePath(file: File): String =
  project.basePath?.let { FileUtil.getRelativePath(File(it), file)?.let(FileUtil::toSystemIndependentName) } ?: file.path

/**
 * The answer of a search with [results] by file: as many as fit in the answer, all of them written
 * to a file (one a line) when they do not, with that file named in the answer.
 */
private fun ToolContext.answer(step: MutableToolCallStep, results: List<LineSearchResult>, totalCount: Int, warnings: List<String> = emptyList()): String {
  // Results are grouped under the project base path, or under "" when there is none.
  val root = project.basePath.orEmpty()
  // Each match is one item, so that the answer can be cut between the matches of one file.
  val items = results.flatMap { r -> if (r.results.isEmpty()) listOf(r to null) else r.results.map { r to it } }
  // format rebuilds per-file results from any list of items, with groupBy keeping files in
  // first-appearance order. A file that came with no matches, as from find_files, is one item with
  // a null match, which filterNotNull turns back into an empty list.
  val format = { shown: List<Pair<LineSearchResult, Pair<Int, String>?>> ->
    val byFile = shown.groupBy({ it.first }, { it.second }).map { (r, matches) -> r.copy(results = matches.filterNotNull()) }
    formatResultsBySemanticRoot(project, mapOf(root to byFile))
  }
  val full = format(items)
  // The length of the untruncated text is recorded before any cut.
  step.putExecutionData(KEY_RAW_RESULT_LENGTH, full.length)
  // When the full text is too long, takeResultsNotExceedingFormattedLimit chooses which items to
  // show under MAX_SEARCH_OUTPUT_CHARS and returns them with their formatted text.
  val (shown, text) =
    if (full.length <= MAX_SEARCH_OUTPUT_CHARS) items to full
    else takeResultsNotExceedingFormattedLimit(items, items.size, MAX_SEARCH_OUTPUT_CHARS, format)
  // Counts are in items: one per match, or one per file without matches. totalCount can exceed the
  // items collected, because grep counts matches past MAX_SEARCH_RESULTS, so the file may be
  // written even when every collected item is shown. It holds only the collected items, each as
  // "path:line: text" or a bare path.
  val fullFile =
    if (shown.size < totalCount) {
      writePlainText(rootSessionStorage, step, items.map { (r, match) -> match?.let { (line, t) -> "${r.path}:$line: ${t.trim()}" } ?: r.path })
    } else null
  // formatSearchResults receives the shown and total counts and the file name, if any; the
  // warnings are appended after its text.
  return appendRegexWarnings(formatSearchResults(shown.size, totalCount, fullFile, LineCountBudget()) { text }, warnings)
}

@Serializable
data class GrepArgs(
  @ToolArgument("A regular expression to look for in each line (a plain text works too).") val pattern: String,
  @ToolArgument("A glob of the files to search, relative to the project root, such as \"src/**/*.kt\".") val include: String = "",
  @ToolArgument("A glob of the files to leave out.") val exclude: String = "",
  @ToolArgument("The folder to search: absolute, or relative to the project root; the project root when empty.") val directory: String = "",
  @ToolArgument("Match letter case exactly.") val caseSensitive: Boolean = false,
)

@ToolDescription(
  summary = "Searches the text of the project's files for a regular expression.",
  description = PAGINATION_INSTRUCTIONS,
  examples = ["grep(pattern = \"fun onCreate\", include = \"**/*.kt\")", "grep(pattern = \"TODO|FIXME\", directory = \"app/src\")"],
)
@ToolResult(BASE_SEARCH_RESULT_DESCRIPTION + "the file's path and its matching lines with their numbers.")
class GrepTool : Tool<GrepArgs> {
  override val name: String = "grep"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "SearchPayload_GrepTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<GrepArgs>>
    get() = SearchPayload.serializer(GrepArgs.serializer())

  override fun createHandler(context: ToolContext, args: GrepArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Only non-blank arguments are kept for display.
        val arguments = mapOf("include" to args.include, "exclude" to args.exclude, "directory" to args.directory).filterValues { it.isNotBlank() }
        // Posted before any check so that a failed search still shows its pattern.
        step.updatePayload(SearchPayload(args, name, listOf(args.pattern), arguments = arguments))
        val root = context.resolveFile(args.directory)
        if (!root.isDirectory) {
          step.setResponse(Response.error("No such folder: ${args.directory}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }
        // These warnings do not stop the search; they are appended to the answer.
        val warnings = checkGlobPatterns(PatternToolArgument.PATTERN to args.pattern, PatternToolArgument.INCLUDE to args.include, PatternToolArgument.EXCLUDE to args.exclude)
        // Matching ignores case unless caseSensitive is set, and the pattern passes through
        // sanitize first.
        val regex = Regex(sanitize(args.pattern), if (args.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
        // Globs are applied with matches, so they must cover the entire project-relative path with
        // "/" separators, not just the file name.
        val include = args.include.takeIf { it.isNotBlank() }?.let(::convertGlobToRegex)
        val exclude = args.exclude.takeIf { it.isNotBlank() }?.let(::convertGlobToRegex)
        val results = mutableListOf<LineSearchResult>()
        var total = 0
        for (file in context.searchableFiles(root)) {
          val relative = context.relativePath(file)
          if (include != null && !include.matches(relative) || exclude != null && exclude.matches(relative)) continue
          // Unreadable files, and files holding a NUL character (taken as binary), are skipped.
          val text = runCatching { file.readText() }.getOrNull()?.takeUnless { '\u0000' in it } ?: continue
          // Line numbers start at 1 and each kept line is cut to 300 characters. containsMatchIn
          // lets the pattern match anywhere in a line.
          val matches = text.lineSequence().withIndex().filter { regex.containsMatchIn(it.value) }.map { it.index + 1 to it.value.take(300) }.toList()
          if (matches.isEmpty()) continue
          // Collection stops at MAX_SEARCH_RESULTS matches, but total keeps counting. With 1590
          // already collected, a file with 20 matches adds 10 and total grows by 20; later files
          // add only to total.
          val room = MAX_SEARCH_RESULTS - results.sumOf { it.results.size }
          if (room > 0) results += LineSearchResult(file.path, matches.take(room), "${text.lines().size} lines")
          total += matches.size
        }
        // There is one exact SearchResult per collected match, carrying its trimmed line.
        val searchResults = results.flatMap { r -> r.results.map { (line, t) -> SearchResult(r.path, context.relativePath(File(r.path)), line, t.trim(), isExact = true) } }
        step.updatePayload(SearchPayload(args, name, listOf(args.pattern), searchResults, total, arguments))
        step.setResponse(Response.success(context.answer(step, results, total, warnings)))
      }
    }
}

@Serializable
data class FindFilesArgs(
  @ToolArgument("A glob of the paths to find, relative to the project root, such as \"**/*Activity.kt\" or \"app/**/build.gradle.kts\".") val pattern: String,
  @ToolArgument("The folder to search: absolute, or relative to the project root; the project root when empty.") val directory: String = "",
)

@ToolDescription(
  summary = "Finds the project's files whose paths match a glob.",
  description = PAGINATION_INSTRUCTIONS,
  examples = ["find_files(pattern = \"**/AndroidManifest.xml\")"],
)
@ToolResult(BASE_SEARCH_RESULT_DESCRIPTION + "the file's path and its length in lines.")
class FindFilesTool : Tool<FindFilesArgs> {
  override val name: String = "find_files"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "SearchPayload_FindFilesTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<FindFilesArgs>>
    get() = SearchPayload.serializer(FindFilesArgs.serializer())

  override fun createHandler(context: ToolContext, args: FindFilesArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Posted first so the step names the pattern while the walk runs.
        step.updatePayload(SearchPayload(args, name, listOf(args.pattern)))
        val root = context.resolveFile(args.directory)
        val warnings = checkGlobPatterns(PatternToolArgument.NAME_PATTERN to args.pattern)
        val glob = convertGlobToRegex(args.pattern)
        // A pattern without a folder names files in any folder.
        val nameOnly = !args.pattern.contains('/')
        // A single budget serves the line counting of every file in this call.
        val budget = LineCountBudget()
        // take(MAX_SEARCH_RESULTS + 1) stops the walk as soon as the limit is passed. The one
        // extra file only shows there are more: found.size above MAX_SEARCH_RESULTS makes answer
        // write the results file.
        val found =
          context.searchableFiles(root).filter { file -> glob.matches(if (nameOnly) file.name else context.relativePath(file)) }
            .take(MAX_SEARCH_RESULTS + 1).toList()
        // These entries carry no matches, only a line count, so each file is one item in answer.
        val results = found.take(MAX_SEARCH_RESULTS).map { LineSearchResult(it.path, emptyList(), getFormattedLineCount(it.toPath(), budget)) }
        step.updatePayload(SearchPayload(args, name, listOf(args.pattern), results.map { SearchResult(it.path, context.relativePath(File(it.path)), lineCount = it.lineCount) }, found.size))
        step.setResponse(Response.success(context.answer(step, results, found.size, warnings)))
      }
    }
}

@Serializable
data class ListFilesArgs(
  @ToolArgument("The folder to list: absolute, or relative to the project root; the project root when empty.") val directory: String = "",
)

@ToolDescription(summary = "Lists the files and folders in a folder of the project.", examples = ["list_files(directory = \"app/src/main\")"])
@ToolResult("One entry a line; folders end with \"/\", files show their length in lines.")
class ListFilesTool : Tool<ListFilesArgs> {
  override val name: String = "list_files"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "SearchPayload_ListFilesTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ListFilesArgs>>
    get() = SearchPayload.serializer(ListFilesArgs.serializer())

  override fun createHandler(context: ToolContext, args: ListFilesArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        val root = context.resolveFile(args.directory)
        // An empty directory is shown as "(root)" in the payload terms.
        step.updatePayload(SearchPayload(args, name, listOf(args.directory.ifEmpty { "(root)" })))
        // An excluded folder is refused before its existence is checked, so an excluded path gets
        // the exclusion error whether or not it exists.
        context.exclusionError(root)?.let { step.setResponse(it); return }
        if (!root.isDirectory) {
          step.setResponse(Response.error("No such folder: ${args.directory}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }
        val budget = LineCountBudget()
        // Only the direct entries are listed, and use closes the directory stream. Hidden entries
        // are kept and excluded ones dropped. Folders sort before files, each group by name,
        // case-sensitively.
        val entries =
          Files.list(root.toPath()).use { stream -> stream.toList() }
            .filter { context.exclusionError(it.toFile()) == null }
            .sortedWith(compareBy({ !Files.isDirectory(it) }, { it.name }))
        // Folders end with "/". Files get " (N lines)" when a count is returned, and the bare name
        // otherwise.
        val lines = entries.map { if (Files.isDirectory(it)) "${it.name}/" else it.name + (getFormattedLineCount(it, budget)?.let { c -> " ($c)" } ?: "") }
        step.updatePayload(
          SearchPayload(args, name, listOf(args.directory.ifEmpty { "(root)" }), entries.map { SearchResult(it.toString(), context.relativePath(it.toFile()), isDirectory = Files.isDirectory(it)) })
        )
        // The listing bypasses answer, so it is not cut to MAX_SEARCH_OUTPUT_CHARS and no results
        // file is written. An empty folder gets a sentence instead of an empty answer.
        step.setResponse(Response.success(lines.joinToString("\n").ifEmpty { "${root.path} is empty." }))
      }
    }
}

/** One declaration as a search answers with it: its kind, its qualified name and where it is. */
private fun describe(context: ToolContext, element: PsiElement): LineSearchResult? {
  // Returns null for elements with no backing virtual file; callers drop these with mapNotNull.
  val file = element.containingFile?.virtualFile ?: return null
  val document = element.containingFile.viewProvider.document
  // The line comes from the element's textOffset and is 1-based; it is INVALID_LINE_NUMBER when
  // there is no document.
  val line = document?.getLineNumber(element.textOffset)?.plus(1) ?: INVALID_LINE_NUMBER
  // This gives text such as "class com.example.Repo". An element without a qualified name shows
  // the first line of its text instead, and an unknown kind reads "declaration".
  val text = "${guessType(element) ?: "declaration"} ${getEffectiveQualifiedName(element) ?: element.text.lineSequence().first()}"
  return LineSearchResult(file.path, listOf(line to text))
}

@Serializable
data class FindDeclarationArgs(
  @ToolArgument(SYMBOL_ARG_DESCRIPTION) val symbol: String,
  @ToolArgument("The absolute path of a file where the symbol is used, to resolve it as that file sees it.") val contextFilePath: String = "",
  @ToolArgument("A piece of code of the context file where the symbol is used.") val contextSnippet: String = "",
  @ToolArgument("A glob of the files to take declarations from.") val include: String = "",
  @ToolArgument("A glob of the files to leave out.") val exclude: String = "",
  @ToolArgument("Also match names loosely: ignoring case, and by abbreviations such as \"MA\" for \"MainActivity\".") val flexible: Boolean = false,
)

@ToolDescription(
  summary = "Finds where a class, function, property or field of the project's Java or Kotlin code is declared.",
  examples = ["find_declaration(symbol = \"MainActivity\")", "find_declaration(symbol = \"com.example.Repo#load\")"],
)
@ToolResult(BASE_SEARCH_RESULT_DESCRIPTION + "the declaration's file, line, kind and qualified name.")
class FindDeclarationTool : Tool<FindDeclarationArgs> {
  override val name: String = "find_declaration"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "SearchPayload_FindDeclarationTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<FindDeclarationArgs>>
    get() = SearchPayload.serializer(FindDeclarationArgs.serializer())

  override fun createHandler(context: ToolContext, args: FindDeclarationArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SearchPayload(args, name, listOf(args.symbol)))
        val resolved =
          try {
            // PSI is read inside readAction, and describe runs there too because it reads the
            // element's file and document.
            readAction {
              DeclarationResolver.resolve(
                context.project,
                sanitizeSymbol(args.symbol),
                args.contextSnippet,
                args.contextFilePath,
                permissions = context.permissions,
                flexible = args.flexible,
                include = args.include,
                exclude = args.exclude,
                maxResults = MAX_SEARCH_RESULTS,
              ).mapNotNull { describe(context, it.element) }
            }
          } catch (e: SymbolResolutionException) {
            // isBlocked marks a symbol refused by the exclusion rules, which gets its own status;
            // other failures use ERROR_OCCURRED. Both carry the unresolved-symbol guidance.
            val status = if (e.isBlocked) ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE else ToolExecutionStatus.ERROR_OCCURRED
            step.setResponse(Response.error(DeclarationResolver.formatUnresolvedSymbolGuidance(args.symbol, "Cannot resolve '${args.symbol}': ${e.message}"), status))
            return
          }
        // Resolved declarations are checked against the exclusions again, by file path, before
        // anything is shown.
        val visible = resolved.filter { context.exclusionError(File(it.path)) == null }
        // Each result from describe has exactly one match, so first() gives its line and text.
        step.updatePayload(
          SearchPayload(args, name, listOf(args.symbol), visible.map { SearchResult(it.path, context.relativePath(File(it.path)), it.results.first().first, it.results.first().second, isExact = true) })
        )
        // The readiness check is made with no file, and its result goes to
        // withReadinessNoteIfTransient, which may add a note to the answer.
        val readiness = FileCriticReadinessProvider.checkReadiness(context.project, null)
        // Finding nothing is a success whose text is the guidance, not an error. The total equals
        // visible.size, so a results file is written only when the answer is cut.
        val text = if (visible.isEmpty()) DeclarationResolver.formatUnresolvedSymbolGuidance(args.symbol) else context.answer(step, visible, visible.size)
        step.setResponse(Response.success(text.withReadinessNoteIfTransient(readiness)))
      }
    }
}

@Serializable
data class CodeSearchArgs(@ToolArgument("The name, or part or abbreviation of a name, of the classes and members to find.") val query: String)

@ToolDescription(
  summary = "Finds the project's classes, functions, properties and fields whose names match a query, loosely (ignoring case, by abbreviations).",
  description = PAGINATION_INSTRUCTIONS,
  examples = ["code_search(query = \"LoginViewModel\")", "code_search(query = \"fetchUser\")"],
)
@ToolResult(BASE_SEARCH_RESULT_DESCRIPTION + "the declaration's file, line, kind and qualified name.")
class CodeSearchTool : Tool<CodeSearchArgs> {
  override val name: String = "code_search"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "SearchPayload_CodeSearchTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<CodeSearchArgs>>
    get() = SearchPayload.serializer(CodeSearchArgs.serializer())

  override fun createHandler(context: ToolContext, args: CodeSearchArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SearchPayload(args, name, listOf(args.query)))
        val query = sanitizeSymbol(args.query)
        val found =
          readAction {
            val scope = com.intellij.psi.search.GlobalSearchScope.projectScope(context.project)
            (findClasses(context.project, query, scope, flexible = true, maxResults = MAX_SEARCH_RESULTS) +
                findSymbols(context.project, query, scope, flexible = true, maxResults = MAX_SEARCH_RESULTS))
              .distinct().mapNotNull { describe(context, it) }
          }.filter { context.exclusionError(File(it.path)) == null }
        // Unlike find_declaration, these results are not marked exact because names match loosely,
        // so hasExactMatches stays false.
        step.updatePayload(
          SearchPayload(args, name, listOf(args.query), found.map { SearchResult(it.path, context.relativePath(File(it.path)), it.results.first().first, it.results.first().second) })
        )
        // When nothing is found, the answer is the same guidance as for an unresolved symbol.
        val text = if (found.isEmpty()) DeclarationResolver.formatUnresolvedSymbolGuidance(args.query) else context.answer(step, found, found.size)
        step.setResponse(Response.success(text.withReadinessNoteIfTransient(FileCriticReadinessProvider.checkReadiness(context.project, null))))
      }
    }
}

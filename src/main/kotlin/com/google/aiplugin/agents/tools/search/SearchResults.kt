/*
 * Defines the shapes the search tools share. These are per-file result groups, the serializable
 * SearchResult shown in the conversation, the payload interface with its exact-match flag, the
 * semantic roots results are labelled by, and the kinds of pattern argument. SearchIdleStop is a
 * one-shot signal: stop completes idle, and stoppedWhenIdle then reads true. getFormattedLineCount
 * counts the newline bytes of a file within a LineCountBudget and formats the count for display.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The results of a search in one file (or folder): they are formatted under its [path]. */
interface SearchToolResult<T> {
  /** The file's path; once the results are grouped, the part shown under its group. */
  var path: String
  val results: List<T>

  /** The file's size, such as "120 lines", when known. */
  val lineCount: String?

  /** The results, one a line, each indented by [indentation]. */
  fun formatAllResults(indentation: String): String
}

/** Stores the search results of type [R] as JSON lines. */
abstract class SearchToolResultSerializer<T, R : SearchToolResult<T>>(delegate: KSerializer<R>) : KSerializer<R> by delegate

/** Results that share the folder [path], each shown under its entry of [resultPaths]. */
data class SearchResultGroup<T>(val path: String, val results: List<SearchToolResult<T>>, val resultPaths: List<String>)

/** The kinds of places a result can come from; results are listed under each in this order. */
enum class SemanticRoot(val label: String, val description: String) {
  /**
   * Declaration order is the listing order, so reordering the entries reorders the groups in
   * answers.
   */
  ProjectSource("project", "Project source"),
  GeneratedFiles("generated", "Generated files"),
  Gradle("gradle", "Gradle"),
  AndroidSdk("sdk", "Android SDK"),
  Unclassified("other", "Other"),
}

/** Tells where the Gradle user home and the Android SDK are, to label search results found there. */
interface AndroidGradleSemanticRootProvider {
  fun getGradlePath(project: Project): String?

  fun getAndroidSdkPath(): String?

  companion object {
    // Returns null when no application is running or the service is not registered, so callers
    // must handle a missing provider.
    fun current(): AndroidGradleSemanticRootProvider? =
      ApplicationManager.getApplication()?.getService(AndroidGradleSemanticRootProvider::class.java)
  }
}

/** One result as the conversation shows it. */
@Serializable
data class SearchResult(
  val absoluteFilePath: String,
  val projectRelativeFilePath: String,
  val line: Int = INVALID_LINE_NUMBER,
  val preview: String? = null,
  val isDirectory: Boolean = false,
  val isExact: Boolean = false,
  val lineCount: String? = null,
)

/** The payload of a search tool: what was looked for and what was found. */
interface SearchToolCallPayload<T> : ToolCallPayload<T> {
  val searchResults: List<SearchResult>
  /**
   * This can exceed searchResults.size when a search stops collecting at its limit but keeps
   * counting.
   */
  val totalResultsCount: Int

  /** The patterns or names searched for. */
  val terms: List<String>

  val hasExactMatches: Boolean
    get() = searchResults.any { it.isExact }

  /** The arguments worth showing, by name. */
  fun serializeArguments(): Map<String, String>
}

/** The arguments of search tools that take patterns; glob arguments are checked as globs, the others as regular expressions. */
enum class PatternToolArgument(val argName: String, val isGlob: Boolean) {
  PATTERN("pattern", false),
  INCLUDE("include", true),
  EXCLUDE("exclude", true),
  NAME_PATTERN("namePattern", true),
}

/** Completes [idle] when a search makes no progress for a while, so that its receiver stops waiting. */
class SearchIdleStop {
  /**
   * It completes at most once: a second stop has no effect, and anything awaiting idle resumes on
   * the first.
   */
  val idle = CompletableDeferred<Unit>()

  val stoppedWhenIdle: Boolean
    get() = idle.isCompleted

  fun stop() {
    idle.complete(Unit)
  }
}

/** The size of [file] in lines ("120 lines"), or null when reading it would exceed [budget]. */
fun getFormattedLineCount(file: Path, budget: LineCountBudget): String? {
  // A size that cannot be read, for example for a missing file, gives null before the budget is
  // consulted.
  val size = runCatching { Files.size(file) }.getOrNull() ?: return null
  // withBudget is given the file size and hands the lambda maxBytes, the most bytes it may read;
  // the lambda returns the line count together with the bytes actually read. A null result means
  // the file is not counted.
  val lines =
    budget.withBudget(size) { maxBytes ->
      Files.newInputStream(file).use { input ->
        var count = 0
        var read = 0L
        // last holds the final byte read, so a last line without a newline still counts: "a\nb"
        // gives 2 lines, "a\nb\n" gives 2, and an empty file gives 0.
        var last = -1
        val buffer = ByteArray(8192)
        while (read < maxBytes) {
          // Each read is capped by the bytes left, so no more than maxBytes is read even when it
          // is not a multiple of 8192.
          val n = input.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - read).toInt())
          if (n <= 0) break
          // Counting raw newline bytes is exact for UTF-8, where no multi-byte character contains
          // the byte for '\n'.
          for (i in 0 until n) if (buffer[i] == '\n'.code.toByte()) count++
          last = buffer[n - 1].toInt()
          read += n
        }
        (if (read > 0 && last != '\n'.code) count + 1 else count) to read
      }
    } ?: return null
  // Only exactly 1 takes the singular; 0 reads "0 lines".
  return if (lines == 1) "1 line" else "$lines lines"
}

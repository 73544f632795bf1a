package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.exclusionError
import com.google.aiplugin.agents.tools.resolveFile
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File

/**
 * Looks for TODO and FIXME in the text of the files under the argument's directory (the project
 * root when empty): at most [maxResults] matches, of which the first [maxResultsInResponse] are
 * shown to the model, grouped by file.
 */
class CheckTodosAndFixmesHandler(
  private val context: ToolContext,
  private val args: CheckTodosAndFixmesArgs,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(CheckTodosAndFixmesPayload(args))
    val root = context.resolveFile(args.directory)
    if (!root.isDirectory) {
      step.setResponse(Response.error("No such folder: ${args.directory}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
      return
    }
    // Paths are reported relative to the project base, or to the searched folder when the project
    // has none.
    val base = File(context.project.basePath ?: root.path)
    val matches = mutableListOf<CheckTodosAndFixmesTool.InternalResult>()
    val files =
      root.walkTopDown()
        .onEnter { it == root || (!it.name.startsWith(".") && it.name != "build" && context.exclusionError(it) == null) }
        .filter { it.isFile && context.exclusionError(it) == null }
    for (file in files) {
      if (matches.size >= maxResults) break
      // Unreadable files and files containing a NUL character are skipped as not text.
      val text = runCatching { file.readText() }.getOrNull()?.takeUnless { '\u0000' in it } ?: continue
      text.lineSequence().forEachIndexed { index, line ->
        if (TODO_PATTERN.containsMatchIn(line) && matches.size < maxResults) {
          // Line numbers are 1-based and the stored line is trimmed.
          matches += CheckTodosAndFixmesTool.InternalResult(file.relativeTo(base).invariantSeparatorsPath, index + 1, line.trim(), base.path)
        }
      }
    }
    step.updatePayload(
      CheckTodosAndFixmesPayload(
        args,
        matches.map { SearchResult(File(base, it.file).path, it.file, it.line, it.text, isExact = true) },
        matches.size,
      )
    )
    if (matches.isEmpty()) {
      step.setResponse(Response.success("No TODOs or FIXMEs found."))
      return
    }
    val shown = matches.take(maxResultsInResponse)
    val text = buildString {
      appendLine("Found ${matches.size} TODOs and FIXMEs${if (shown.size < matches.size) ", showing ${shown.size}" else ""}:")
      for ((file, inFile) in shown.groupBy { it.file }) {
        val result = CheckTodosAndFixmesResult(file, inFile.map { CheckTodosAndFixmesResult.ResultInPath(it.text, it.line) })
        appendLine(result.path)
        append(result.formatAllResults("  "))
      }
    }
    step.setResponse(Response.success(text.trimEnd()))
  }

  private companion object {
    val TODO_PATTERN = Regex("\\b(TODO|FIXME)\\b")
  }
}

package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File

@Serializable
@SerialName("CheckTodosAndFixmesPayload")
data class CheckTodosAndFixmesPayload(
  override val args: CheckTodosAndFixmesArgs,
  override val searchResults: List<SearchResult> = emptyList(),
  override val totalResultsCount: Int = searchResults.size,
) : SearchToolCallPayload<CheckTodosAndFixmesArgs>, PathProviderPayload {
  /**
   * Terms are fixed, not read from the args, so both markers are searched whatever directory is
   * set.
   */
  override val terms: List<String> = listOf("TODO", "FIXME")

  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  /**
   * Maps each result to a File by its absolute path, keeping order and duplicates when several
   * results share one file.
   */
  override suspend fun getPaths(project: Project): List<File> {
    return searchResults.map { File(it.absoluteFilePath) }
  }

  override val runningDisplayText: String
    get() = "Checking for TODOs and FIXMEs..."

  override val completedDisplayText: String
    get() = "Completed checking for TODOs and FIXMEs."

  /**
   * Leaves out a blank directory, so an empty or whitespace-only value gives an empty map.
   */
  override fun serializeArguments(): Map<String, String> = buildMap {
    if (args.directory.isNotBlank()) {
      put("directory", args.directory)
    }
  }
}

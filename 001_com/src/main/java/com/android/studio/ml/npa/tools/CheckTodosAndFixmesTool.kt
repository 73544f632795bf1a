package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolResult

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@ToolDescription(
  summary = "Checks the codebase for TODOs and FIXMEs using IntelliJ's fast index search",
  instructions =
    "Use this tool to verify that no TODOs or FIXMEs remain in the implemented code. You can restrict the search to a specific directory using the `directory` argument.",
  examples =
    [
      "check_todos_and_fixmes()",
      "check_todos_and_fixmes(directory = \"app/src/main/java\")",
    ],
)
@ToolResult(description = "Returns a list of matches grouped by file with line numbers and code snippets.")
class CheckTodosAndFixmesTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<CheckTodosAndFixmesArgs> {

  override val name: String = "check_todos_and_fixmes"
  override val isReadOnly: Boolean = true

  override fun createHandler(
    context: ToolContext,
    args: CheckTodosAndFixmesArgs,
  ): CheckTodosAndFixmesHandler {
    // Both caps go to the handler unchanged; by default they are 1600 and 160.
    return CheckTodosAndFixmesHandler(context, args, maxResults, maxResultsInResponse)
  }

  /**
   * The Transient contentRootPath is left out of the encoded form and comes back as null when
   * decoded, so it needs its default.
   */
  @Serializable data class InternalResult(
    val file: String,
    val line: Int,
    val text: String,
    @Transient val contentRootPath: String? = null
  )

  override val serializationId: String = "CheckTodosAndFixmesPayload_v1"

  /**
   * Pairs with serializationId above to encode and decode this tool's payloads.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<CheckTodosAndFixmesArgs>>
    get() {
    return CheckTodosAndFixmesPayload.serializer()
  }
}

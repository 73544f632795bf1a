/*
 * Looks up a note by key across memory files in the root session storage and reports it to the
 * agent as a tool result. createHandler captures the context and parsed Args, and the returned
 * handler first posts a payload with thinking and progress text. It then walks fileNameList in
 * order, building a MemoryTools for each eligible path. The first non-null note is returned as
 * Gson JSON; otherwise the step gets an error naming the key.
 */
package com.android.studio.ml.npa.tools

import com.google.gson.Gson
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.nio.file.Files
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@ToolDescription(summary = "Fetches a note from memory.",
    description = "Fetches a note from memory for a given key.",
    instructions = "Use this tool to recall a value previously stored with `noteDown`.",
    examples = ["recall(key = \"my_note\")"])
class RecallTool : Tool<RecallTool.Args> {

  companion object {
    const val NAME = "recall"

    const val GLOBAL_MEMORY_FILENAME = "memory.json"
    const val COMMON_ISSUES_FILENAME = "__common_issue.json__"
    /**
     * Search order follows this list, so a key present in both files resolves to the global memory
     * note.
     */
    val fileNameList = listOf(GLOBAL_MEMORY_FILENAME, COMMON_ISSUES_FILENAME)
  }

  override val name: String = NAME

  /**
   * The setter is private, so only this class could change the value from false.
   */
  override var isReadOnly: Boolean = false
    private set

  override val serializationId: String
    get() = "SimplePayload_RecallTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(args, thinking = "Recalling from memory with key ${args.key}", progressText = "Recalled from memory with key ${args.key}")
        )

        val storage = context.rootSessionStorage
        // The loop returns on the first hit, so later files are not read once a note is found.
        for (fileName in fileNameList) {
          val memoryPath = storage.root.resolve(fileName)
          // The common-issues file is consulted even when it is not a regular file on disk.
          if (Files.isRegularFile(memoryPath) || memoryPath.fileName.toString() == COMMON_ISSUES_FILENAME) {
            val memoryTools = MemoryTools(memoryPath = memoryPath)
            val note = memoryTools.recall(args.key)
            // A null note means this file has no entry for the key, and the search continues with
            // the next file.
            if (note != null) {
              step.setResponse(Response.success(Gson().toJson(note)))
              return
            }
          }
        }
        // Reached only when no file in the list produced a non-null note.
        step.setResponse(Response.error("No note found for key: ${args.key}", ToolExecutionStatus.ERROR_OCCURRED))
      }
    }
  }

  /**
   * Args is wrapped in SimplePayload under serializationId, so changing its fields changes the
   * serialized payload shape.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The key to recall.")
    val key: String,
  )
}

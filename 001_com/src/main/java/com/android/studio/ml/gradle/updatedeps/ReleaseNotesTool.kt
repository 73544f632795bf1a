/*
 * Declares a read-only agent tool, release_notes, that decodes ReleaseNotesArgs wrapped in a
 * SimplePayload and passes each call to a ReleaseNotesToolHandler built from the tool context and
 * those arguments; the annotations describe the tool and its result to the model.
 */
package com.android.studio.ml.gradle.updatedeps

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Provides release notes of a given library between from version and target version.",
  description = "Use this tool to understanding API changes between different versions of a library.",
  instructions = "Get the release notes between from version and target version.",
  examples = [],
)
@ToolResult(
  description = "Release notes documentation between the from and target versions."
)
class ReleaseNotesTool : Tool<ReleaseNotesArgs> {
  override val name = ReleaseNotesTool.NAME

  override val isReadOnly = true
  override val payloadSerializer =
    SimplePayload.serializer(ReleaseNotesArgs.serializer())

  override val serializationId = "SimplePayload_ReleaseNotesTool_v1"

  /**
   * A fresh handler is created for each call, carrying that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: ReleaseNotesArgs): ToolHandler = ReleaseNotesToolHandler(context, args)

  companion object {
    // Kept as a constant so the tool name can be referenced without an instance.
    const val NAME = "release_notes"
  }
}

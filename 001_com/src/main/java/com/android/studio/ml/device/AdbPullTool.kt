/*
 * Defines the adb_pull tool. The annotation holds its metadata, and its typed arguments travel
 * wrapped in a SimplePayload of AdbPullArgs. The name and payload serializer describe how a call
 * is decoded, and createHandler builds a handler bound to that call's context and arguments.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary = "Pulls files from an Android device to the host machine.",
  description =
    "This tool is used to transfer files (like screenshots or logs) from the device to a " +
      "specified local directory. It pulls a single file or all files in a directory " +
      "(non-recursively).",
  instructions = "Provide the remote path on the device and the destination path on the host.",
  examples = ["adb_pull(remotePath = \"/sdcard/Pictures/screenshots/\", localPath = \"/tmp/screenshots/\")"],
)
class AdbPullTool : Tool<AdbPullArgs> {

  companion object {
    const val TOOL_NAME = "adb_pull"
  }

  override val name: String = TOOL_NAME

  override val serializationId: String
    get() = "SimplePayload_AdbPullTool_v1"

  /**
   * Builds a serializer on each access by wrapping the AdbPullArgs serializer in SimplePayload's
   * generic one.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<AdbPullArgs>>
    get() = SimplePayload.serializer(AdbPullArgs.serializer())

  /**
   * Each call returns a new handler that holds this context and these arguments.
   */
  override fun createHandler(context: ToolContext, args: AdbPullArgs): ToolHandler =
    AdbPullToolHandler(context, args)
}

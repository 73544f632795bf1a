/*
 * Holds the two string arguments of an adb pull request. The fixed serial name AdbPullArgs lets
 * tool calls carry it.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AdbPullArgs")
data class AdbPullArgs(
  @ToolArgument(description = "The remote path on the device to pull.")
  val remotePath: String,
  @ToolArgument(description = "The local path on the host where the files should be saved.")
  val localPath: String,
)

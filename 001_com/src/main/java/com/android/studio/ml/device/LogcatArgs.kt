package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Arguments for reading logcat entries from a device.
 */
@Serializable
@SerialName("LogcatArgs")
data class LogcatArgs(
  @ToolArgument(description = "The ADB serial number of the device to read logs from.") val serialNumber: String,
  @ToolArgument(description = "The timestamp to start from, in epoch-seconds.") val timestamp: Long,
  @ToolArgument(
    description =
      "The maximum number of log entries to return. If positive, returns entries newer than" +
        " \"timestamp\"; if negative, returns entries older than \"timestamp\". If" +
        " \"timestamp\" is zero and maxEntries is negative, returns the newest entries.",
  )
  val maxEntries: Int,
  @ToolArgument(
    description =
      "The applicationId to return logs for; if empty string, no filtering is done."
  )
  val applicationId: String,
)

/*
 * Holds shared build-result constants and turns a build message into plain text for the model.
 * Full details are preferred over a one-line message with its location.
 */
@file:JvmName("GradleBuildToolKt")

package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent

internal const val BUILD_FINISHED_PREFIX = "Build finished"
internal const val BUILD_FAILURE_PREFIX = "Build Failed"
internal const val BUILD_SUCCESSFUL_SUFFIX = "successfully"
internal const val BUILD_ERROR_SUFFIX = "with errors"

internal const val MAX_CONSOLE_LINES = 1000

fun formatErrorForLlm(evt: BuildEvent.Message): String {
  val sb = StringBuilder()
  // When details are present, the file position and message are dropped. The output is the
  // severity name and a colon, a newline, then the details.
  if (evt.details != null) {
    sb.appendLine(evt.severity.name + ":")
    sb.append(evt.details)
  } else {
    evt.filePosition?.let { filePosition ->
      val startLine = filePosition.startLine
      val endLine = filePosition.endLine
      val lines =
        if (endLine > startLine) {
          "at lines ${startLine}-${endLine}"
        } else {
          "at line $startLine"
        }
      sb.append("In ${filePosition.path}, $lines: ")
    }
    sb.append("${evt.severity.name}: ${evt.message}")
  }
  return sb.toString()
}

/*
 * Models build output events: so far only messages with a severity, text, optional details and an
 * optional file place.
 */
package com.android.studio.ml.buildsystem

import java.io.File

/** An event of a build's output. */
sealed class BuildEvent {
  enum class Severity { ERROR, WARNING, INFO }

  /** A place in a file: its path and lines, from 1. */
  data class FilePosition(val path: File, val startLine: Int, val endLine: Int)

  /** A compiler's or tool's message, at [filePosition] when it names one. */
  data class Message(val severity: Severity, val message: String, val details: String? = null, val filePosition: FilePosition? = null) : BuildEvent()
}

// Stand-in for the Android IDE's usage tracker (com.android.tools.analytics.UsageTracker): appends
// each event as one line (time, kind, fields) to usage.log in the IDE's log folder.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.Instant
import java.util.UUID

object UsageTracker {
  private val sessionId = UUID.randomUUID().toString()

  /** The id of this IDE run, the same on each of its events. */
  @JvmStatic fun getSessionId(): String = sessionId

  @JvmStatic fun log(event: AndroidStudioEvent.Builder) = log(event.build())

  @JvmStatic
  @Synchronized
  fun log(event: AndroidStudioEvent) {
    val fields = event.fields.filterKeys { it != "kind" }.entries.joinToString(", ") { "${it.key}=${it.value}" }
    val file = Paths.get(PathManager.getLogPath(), "usage.log")
    try {
      Files.createDirectories(file.parent)
      Files.writeString(file, "${Instant.now()} ${event.kind} $fields\n", CREATE, APPEND)
    } catch (e: IOException) {
      Logger.getInstance(UsageTracker::class.java).warn("Cannot write $file", e)
    }
  }
}

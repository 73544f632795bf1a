package com.android.studio.ml.bot.reporting

import java.util.UUID
import kotlin.time.Instant

/** Tracks telemetry metadata for an active user query. */
class ActiveUserQueryTracker(val startTime: Instant, val userQueryId: String = UUID.randomUUID().toString()) {
  /**
   * Whole milliseconds are truncated, e.g. an elapsed 1.9 ms gives 1.
   */
  fun calculateLatencyMs(endTime: Instant): Long =
    (endTime - startTime).inWholeMilliseconds
}

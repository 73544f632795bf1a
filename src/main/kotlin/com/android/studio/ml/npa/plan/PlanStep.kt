/*
 * Models plan steps and converts their times to and from ISO-8601 text. Status, updates and
 * timings change in place, while id, description and criteria stay fixed.
 */
package com.android.studio.ml.npa.plan

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/** The state of one step of a [ProjectPlan]. */
enum class TaskStatus { PENDING, IN_PROGRESS, COMPLETED, BLOCKED }

/** One step of a [ProjectPlan]; the planner writes it as JSON, the plan keeps its time spent. */
@Serializable
data class PlanStep(
  val id: String,
  val description: String,
  var status: TaskStatus,
  var detailedUpdates: String? = null,
  val acceptanceCriteria: List<String> = emptyList(),
  var startTimeMillis: Long? = null,
  var durationMillis: Long? = null,
) {
  fun isPending(): Boolean = status == TaskStatus.PENDING

  /** Marks the step in progress from now. */
  fun startTask() {
    status = TaskStatus.IN_PROGRESS
    // Each call restarts the clock, overwriting an earlier start; durationMillis is left for the
    // caller to set.
    startTimeMillis = System.currentTimeMillis()
  }
}

/** [millis] as an ISO-8601 duration ("PT1H2M3S"), read back by [parseDuration]. */
internal fun formatDuration(millis: Long): String = Duration.ofMillis(millis).toString()

/**
 * Throws DateTimeParseException for text that is not an ISO-8601 duration.
 */
internal fun parseDuration(text: String): Long = Duration.parse(text).toMillis()

/** [millis] since the epoch as an ISO-8601 instant, read back by [parseTimestamp]. */
internal fun formatTimestamp(millis: Long): String = Instant.ofEpochMilli(millis).toString()

/**
 * Throws DateTimeParseException for text that is not an ISO-8601 instant.
 */
internal fun parseTimestamp(text: String): Long = Instant.parse(text).toEpochMilli()

/*
 * Steps share only an id. StepStatus lists the stages a step passes through, from preparing and
 * waiting on the user to running, and ends in one of three final states.
 */
package com.google.studiobot.agentsdk.trajectory

/** One entry of a trajectory: a user query, a model response or a tool call. */
interface Step {
  val id: String
}

/** Where a step stands. */
enum class StepStatus {
  PREPARING,
  WAITING_FOR_USER,
  RUNNING,
  DONE,
  INTERRUPTED,
  INVALID;

  /** Whether the step will change no more. */
  val isFinalState: Boolean
    get() = this == DONE || this == INTERRUPTED || this == INVALID
}

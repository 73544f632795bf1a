package com.google.studiobot.agentsdk.trajectory

import java.util.concurrent.CopyOnWriteArrayList

/** The steps of one agent's run, in order. A conversation's own trajectory has the conversation's id. */
open class Trajectory(val id: String) {
  private val stepList = CopyOnWriteArrayList<Step>()

  val steps: List<Step>
    get() = stepList

  internal fun addStep(step: Step) {
    stepList += step
  }

  internal fun removeStep(step: Step) {
    stepList -= step
  }
}

/** The trajectory of a sub-agent, run by the tool call [parentStep] of [parentTrajectory]. */
class SubAgentTrajectory(id: String, val parentTrajectory: Trajectory, val parentStep: ToolCallStep) : Trajectory(id)

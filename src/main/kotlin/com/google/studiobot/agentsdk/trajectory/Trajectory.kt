/*
 * Holds an agent run's ordered steps and a key-value store for those working on them. A
 * sub-agent's trajectory links back to its parent and to the tool call step that started it. Steps
 * are added and removed only inside this module.
 */
package com.google.studiobot.agentsdk.trajectory

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Data kept with a trajectory by those who work on its steps, such as the answers' path links. */
interface MutableTrajectoryDataHolder {
  fun <T : Any> getData(key: Key<T>): T?

  fun <T : Any> putData(key: Key<T>, value: T)
}

/** The steps of one agent's run, in order. A conversation's own trajectory has the conversation's id. */
open class Trajectory(val id: String) : MutableTrajectoryDataHolder {
  /**
   * Copy-on-write, so steps can be read while another thread adds them. An iterator sees the list
   * as it was when iteration began.
   */
  private val stepList = CopyOnWriteArrayList<Step>()
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST") override fun <T : Any> getData(key: Key<T>): T? = data[key] as T?

  override fun <T : Any> putData(key: Key<T>, value: T) {
    data[key] = value
  }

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

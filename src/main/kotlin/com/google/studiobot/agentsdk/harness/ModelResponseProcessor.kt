/*
 * Declares the extension point through which plug-ins can replace an agent's final answer text.
 * Each processor gets the response step, its trajectory, the project and the current text, and
 * returns new text or null.
 */
package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Reworks an agent's final answer before it is shown; registered on [EP_NAME], applied in turn by the agent loop. */
interface ModelResponseProcessor {
  /** The answer to show in place of [response] (the text of [step] in [trajectory]), or null to keep it. */
  suspend fun process(step: ModelResponseStep, trajectory: Trajectory, project: Project, response: String): String?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<ModelResponseProcessor> = ExtensionPointName.create("com.android.sml.modelResponseProcessor")
  }
}

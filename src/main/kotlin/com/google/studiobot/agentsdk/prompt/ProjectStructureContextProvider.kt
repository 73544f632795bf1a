/*
 * Lets plug-ins describe a project's structure for the agent's prompt through an extension point.
 * Each provider returns the structure text, with optional instructions, or null for a project it
 * doesn't handle, so callers can try providers in turn.
 */
package com.google.studiobot.agentsdk.prompt

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** What the agent's prompt says of the project's structure, with instructions on working with it. */
data class ProjectStructureContext(val structure: String, val instructions: String? = null)

/** Describes a project's structure for the agent's prompt; registered on [EP_NAME]. */
interface ProjectStructureContextProvider {
  /** The structure of [project], or null if this provider does not know its kind of project. */
  fun getProjectStructureContext(project: Project): ProjectStructureContext?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<ProjectStructureContextProvider> = ExtensionPointName.create("com.android.sml.projectStructureContextProvider")
  }
}

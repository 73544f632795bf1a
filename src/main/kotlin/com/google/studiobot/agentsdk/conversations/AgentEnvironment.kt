/*
 * Gives the agent sessions of a project their folder; the production one lies under the IDE's
 * system folder.
 */
package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

/** Where agents of a project keep their files. */
interface AgentEnvironment {
  /** The folder that holds one folder per agent session. */
  val sessionsFolder: Path
}

class AgentEnvironmentImpl(override val sessionsFolder: Path) : AgentEnvironment {
  /**
   * The folder name is the project name, a dot and the hex hash of its base path, so projects with
   * the same name usually get separate folders; a null base path hashes to 0.
   */
  companion object {
    /** The sessions of [project] under the IDE's system folder. */
    fun getProductionEnvironment(project: Project): AgentEnvironment =
      AgentEnvironmentImpl(Paths.get(PathManager.getSystemPath(), "agent-sessions", "${project.name}.${Integer.toHexString(project.basePath.hashCode())}"))
  }
}

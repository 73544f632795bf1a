/*
 * Gives an agent session a folder on disk, with one subfolder per tool under root/tools. The
 * default storage puts the session folder under the environment's sessions folder, named by the
 * session id. It creates that folder only when root is first read.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** A folder where an agent session keeps its files. */
interface SessionStorage {
  /**
   * Every path the storage hands out is resolved under this folder.
   */
  val root: Path

  /** The folder where the tool of [step] writes what does not fit in its answer, made on first use. */
  fun getToolStorage(step: ToolCallStep): Path = Files.createDirectories(root.resolve("tools").resolve(step.toolName))
}

/** The folder of session [sessionId] under the sessions folder of [environment], made on first use. */
class DefaultSessionStorage(val project: Project, environment: AgentEnvironment, val sessionId: String) : SessionStorage {
  /**
   * The folder is created on first read of root, and the path is then cached, so a session that
   * never stores anything creates no folder.
   */
  override val root: Path by lazy { Files.createDirectories(environment.sessionsFolder.resolve(sessionId)) }
}

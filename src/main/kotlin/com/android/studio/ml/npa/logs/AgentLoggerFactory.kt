/*
 * Manages per-session agent logging: a session is started with a disposable that bounds its life,
 * and loggers are fetched by agent name within a session id.
 */
package com.android.studio.ml.npa.logs

import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.Disposable
import java.nio.file.Path

/** Opens logging sessions of the new-project agents and gives each agent of a session its [AgentLogger]. */
interface AgentLoggerFactory {
  /** Starts a session ended with [parentDisposable] at the latest, and returns its id. */
  fun startSession(parentDisposable: Disposable, sessionId: String?, sessionPrefix: String): String

  fun endSession(sessionId: String)

  fun getLogger(agentName: String, sessionId: String): AgentLogger

  fun setBaseLogPathForTesting(path: Path?)
}

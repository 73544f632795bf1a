/*
 * Hands out console loggers without keeping session state; each getLogger call builds a new logger
 * that ignores the session id.
 */
package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.Disposable
import java.nio.file.Path

/** A simple [AgentLoggerFactory] that creates [ConsoleAgentLogger]s. */
@StabilityInferred(parameters = 1)
object ConsoleAgentLoggerFactory : AgentLoggerFactory {
  override fun startSession(parentDisposable: Disposable, sessionId: String?, sessionPrefix: String): String {
    // Returns the given id, else one fixed id shared by all unnamed sessions; the prefix is
    // ignored.
    return sessionId ?: "console_session"
  }

  override fun endSession(sessionId: String) {}

  override fun getLogger(agentName: String, sessionId: String): AgentLogger {
    return ConsoleAgentLogger(agentName)
  }

  override fun setBaseLogPathForTesting(path: Path?) {}
}

/*
 * Declares the logging contract for an agent run. Each model call and each tool call is reported
 * once when it starts and once when it ends, with errors and debug notes in between. close ends
 * the log.
 */
package com.google.aiplugin.agents.logs

import com.android.tools.idea.studiobot.TokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project

/** Records an agent's model calls, tool calls and errors. */
interface AgentLogger {
  fun logModelCallStart(project: Project, invocationId: String, currentPrompt: Prompt, previousPrompt: Prompt?)

  fun logModelCallEnd(
    project: Project,
    invocationId: String,
    currentPrompt: Prompt,
    previousPrompt: Prompt?,
    error: Exception?,
    usageMetadata: TokenUsageMetadata?,
  )

  fun logToolCallStart(id: String, toolName: String, params: Map<String, Any?>)

  fun logToolCallEnd(toolCallId: String, toolName: String, result: String?, error: Exception?)

  fun logError(msg: String, errorType: String, errorMessage: String)

  fun debug(msg: String, details: String)

  fun close()
}

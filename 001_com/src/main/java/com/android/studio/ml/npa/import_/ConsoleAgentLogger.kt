/*
 * Writes each agent log event to stdout, tagged with the agent name and the name of the event
 * method, so several agents sharing the console can be told apart. Values are printed through
 * string templates, so any null argument appears as the text null. Nothing is buffered or kept
 * between calls.
 */
package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.studiobot.TokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.project.Project

/** A simple [AgentLogger] that prints logs to stdout. */
@StabilityInferred(parameters = 1)
class ConsoleAgentLogger(private val agentName: String) : AgentLogger {
  override fun logModelCallStart(
    project: Project,
    invocationId: String,
    currentPrompt: Prompt,
    previousPrompt: Prompt?,
  ) {
    // Prints both prompts in full over several lines; when there is no previous prompt it shows as
    // null.
    println("[$agentName] [logModelCallStart] invocationId: $invocationId\n-- Current prompt--\n\n$currentPrompt\n\n-- Previous prompt--\n$previousPrompt")
  }

  override fun logModelCallEnd(
    project: Project,
    invocationId: String,
    currentPrompt: Prompt,
    previousPrompt: Prompt?,
    error: Exception?,
    usageMetadata: TokenUsageMetadata?,
  ) {
    // Prints only summary fields here, not the prompts, so the prompt text appears only at call
    // start.
    println("[$agentName] [logModelCallEnd] invocationId: $invocationId, error: $error, usageMetadata: $usageMetadata")
  }

  override fun logToolCallStart(id: String, toolName: String, params: Map<String, Any?>) {
    println("[$agentName] [logToolCallStart] id: $id, toolName: $toolName, params: $params")
  }

  override fun logToolCallEnd(toolCallId: String, toolName: String, result: String?, error: Exception?) {
    // A missing result or error prints as null.
    println("[$agentName] [logToolCallEnd] toolCallId: $toolCallId, toolName: $toolName, result: $result, error: $error")
  }

  override fun logError(msg: String, errorType: String, errorMessage: String) {
    println("[$agentName] [logError] msg: $msg, errorType: $errorType, errorMessage: $errorMessage")
  }

  override fun debug(msg: String, details: String) {
    println("[$agentName] [debug] msg: $msg, details: $details")
  }

  override fun close() {
    // No resources are held, so closing only prints a marker.
    println("[$agentName] [close]")
  }
}

/*
 * Pairs a tool's message with how the call went; error defaults the status to ERROR_OCCURRED.
 */
package com.google.aiplugin.agents

/** The earlier form of a tool's answer: a message and how the call went. */
data class Response(val message: String?, val executionStatus: ToolExecutionStatus) {
  enum class ToolExecutionStatus { OK, ERROR_OCCURRED }

  companion object {
    fun error(message: String, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED): Response = Response(message, status)
  }
}

package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.model.AuthMethod
import com.google.aiplugin.acp.AcpHostBundle
import com.google.studiobot.agentsdk.conversations.extractErrorMessage
import com.google.studiobot.agentsdk.tools.AuthMethodOption
import com.intellij.execution.process.KillableProcessHandler

/**
 * Destroys the [KillableProcessHandler]'s underlying OS process and its descendants forcibly,
 * without waiting for it to exit.
 *
 * Each step is wrapped in `runCatching` so that a failure in one step does not abort the
 * subsequent steps and leak the remaining pipes/handles.
 */
internal fun KillableProcessHandler.destroyAgentProcess() {
  val proc = process
  runCatching {
    if (proc.isAlive) {
      // Descendants are killed before the parent, so none are left orphaned and reparented out of
      // reach of the handle.
      proc.toHandle().descendants().forEach { child -> child.destroyForcibly() }
      proc.destroyForcibly()
    }
  }
  // Force-close the standard streams so no pipe descriptors are leaked.
  runCatching { proc.inputStream.close() }
  runCatching { proc.outputStream.close() }
  runCatching { proc.errorStream.close() }
  runCatching {
    // Skipped once the handler already reports terminating or terminated, so the destroy logic
    // never runs twice.
    if (!isProcessTerminated && !isProcessTerminating) {
      destroyProcess()
    }
  }
}

/** Converts an SDK [AuthMethod] to our [AuthMethodOption]. */
internal fun AuthMethod.toOption(): AuthMethodOption {
  val methodId = id.value
  // A blank name falls back to the id, so the option never shows an empty label.
  val displayName = name.ifBlank { methodId }
  return AuthMethodOption(methodId = methodId, name = displayName, description = description)
}

/** Builds a user-facing error message for an [Throwable] thrown during an agent operation. */
fun formatAcpError(agentLabel: String, e: Throwable): String {
  var cause: Throwable? = e
  // Walks the whole cause chain, since a connection failure is often wrapped in other exceptions.
  while (cause != null) {
    val msg = cause.message ?: ""
    if (msg.contains("Connection refused", ignoreCase = true) ||
        msg.contains("failed to connect", ignoreCase = true)
    ) {
      return AcpHostBundle.message("acp.connection.failed.message", agentLabel)
    }
    cause = cause.cause
  }
  // Reached only when no cause in the chain matched a connection failure.
  val userMsg = e.extractErrorMessage()
  return if (userMsg.isNotBlank()) {
    AcpHostBundle.message("acp.error.prefix", agentLabel, userMsg)
  } else {
    AcpHostBundle.message("acp.error.generic.message", agentLabel)
  }
}

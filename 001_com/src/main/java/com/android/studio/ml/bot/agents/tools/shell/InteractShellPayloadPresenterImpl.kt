/*
 * Turns each ToolCallStep from the incoming state flow into an InteractShell UI state for a shell
 * tool card, or into null when the step's payload is not an InteractShellPayload. Payload fields
 * take priority. The response message is parsed as JSON only when the payload has no status and
 * its output is empty after placeholder lines are trimmed, and the parsed values then fill the
 * gaps. The mapping runs on a private scope and starts eagerly, so it collects from construction
 * until onHidden cancels that scope. Companion helpers normalize status and exit-code strings the
 * same way for payload, response and session data.
 */
package com.android.studio.ml.bot.agents.tools.shell

import com.google.aiplugin.agents.tools.shell.InteractShellPayload
import com.google.aiplugin.agents.tools.shell.isPlaceholderOutput
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.ToolPayloadPresenter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * Collects the tool payload into compose ui states.
 *
 * This presenter should be local to a ToolCard as it manages [CoroutineScope].
 *
 * @param stepFlow The flow of tool call steps.
 */
class InteractShellPayloadPresenterImpl(
    stepFlow: StateFlow<ToolCallStep>,
) : ToolPayloadPresenter {

  /**
   * SupervisorJob stops one failing child from cancelling the others. The scope lives until
   * onHidden, and uiState stops updating after that.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  // Intermediate payload details extracted from the response JSON.
  private data class ExtractedResponse(
    val output: String = "",
    val screen: String? = null,
    val sessionStatus: CustomToolUiState.ShellSessionStatus? = null,
    val exitCode: String? = null,
    val command: String? = null,
    val directory: String? = null,
    val wallTimeMs: Long = 0L,
    val sessions: List<CustomToolUiState.SessionSummaryItem> = emptyList(),
    val hasProducedOutput: Boolean = true,
  )

  /**
   * mapLatest drops a mapping still in progress when a newer step arrives, so only the latest step
   * reaches the state. The state holds null until the first mapping completes.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  override val uiState: StateFlow<CustomToolUiState.InteractShell?> =

    stepFlow
      .mapLatest { step ->
        val payload = step.payload as? InteractShellPayload ?: return@mapLatest null

        val isFinished = step.status.isFinalState
        // An error is flagged only once the step is in a final state. A running step whose
        // execution status is an error still shows isError false.
        val isError = isFinished && step.response.executionStatus.isError

        val toolCardTitle =
          if (isFinished) {
            payload.completedDisplayText
          } else {
            payload.runningDisplayText
          }

        // Trim leading and trailing placeholder lines from the payload output.
        val strippedPayloadOutput =
          payload.output
            .lines()
            .dropWhile { isPlaceholderOutput(it) }
            .dropLastWhile { isPlaceholderOutput(it) }
            .joinToString("\n")

        // Fallback: if the response is empty (no payload fields populated), check if the
        // response JSON contains the shell execution results and extract them.
        val fallback: ExtractedResponse? =
          if (
            payload.status == null && strippedPayloadOutput.isEmpty()
          ) {
            // Example: the payload status is null and every output line is a placeholder. The
            // stripped output is then empty, so a non-blank message is parsed here.
            val responseText = step.response.message
            if (!responseText.isNullOrBlank()) {
              parseResponseJson(step.response.message)
            } else null
          } else null

        // Each field prefers the payload value and falls back to the parsed response. With no
        // fallback, output becomes an empty string rather than null.
        val output = strippedPayloadOutput.ifEmpty { fallback?.output ?: "" }
        val screen = payload.screen ?: fallback?.screen
        val sessionStatus = toSessionStatus(payload.status) ?: fallback?.sessionStatus
        val exitCode = toExitCode(payload.exitCode) ?: fallback?.exitCode
        val command = payload.command ?: fallback?.command
        val directory = payload.directory ?: fallback?.directory
        // A payload wall time of zero or less counts as unset, so the parsed value is used, or 0
        // if there is none.
        val wallTimeMs =
          if (payload.wallTimeMs > 0) payload.wallTimeMs else fallback?.wallTimeMs ?: 0L
        // When a fallback was parsed, its flag wins even if the payload says output was produced.
        // A fallback built from a sessions-only response keeps the default true.
        val hasProducedOutput = fallback?.hasProducedOutput
          ?: (payload.hasProducedOutput || output.isNotEmpty() || !screen.isNullOrBlank())

        // Payload sessions go through the same normalization as the top-level fields. For example,
        // a session exit code of "(running)" becomes null.
        val mappedSessions =
          if (payload.sessions.isNotEmpty()) {
            payload.sessions.map { summary ->
              CustomToolUiState.SessionSummaryItem(
                sessionId = summary.sessionId,
                command = summary.command,
                status = toSessionStatus(summary.status),
                exitCode = toExitCode(summary.exitCode),
                wallTimeMs = summary.wallTimeMs,
              )
            }
          } else {
            fallback?.sessions ?: emptyList()
          }

        CustomToolUiState.InteractShell(
          toolCardTitle = toolCardTitle,
          status = step.status,
          isError = isError,
          sessionId = payload.args.sessionId,
          action = payload.args.effectiveAction,
          input = payload.args.input,
          command = command,
          directory = directory,
          output = output,
          screen = screen,
          sessionStatus = sessionStatus,
          exitCode = exitCode,
          wallTimeMs = wallTimeMs,
          sessions = mappedSessions,
          hasProducedOutput = hasProducedOutput,
          hasFilter = payload.args.filter.isNotBlank(),
        )
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * Cancelling the scope cannot be undone, so this presenter stops emitting for good once hidden.
   */
  override fun onHidden() {
    coroutineScope.cancel()
  }

  /**
   * Parses the response message for shell execution JSON. When the payload is empty but the response
   * JSON contains an ExecuteShellResponse (with stdout/stderr/exitCode) or InteractShellResponse
   * (with sessionId/screen/status), extracts the data for the UI card.
   */
  private fun parseResponseJson(message: String?): ExtractedResponse? {
    // A quick prefix check skips JSON parsing for plain-text messages. Leading whitespace is
    // ignored.
    if (message == null || !message.trimStart().startsWith("{")) return null
    return try {
      // asJsonObject throws when the top level is not an object. The catch below turns that into
      // null.
      val json = JsonParser.parseString(message).asJsonObject

      // Check for InteractShellResponse: has "sessions" key.
      // If sessions are present, parse summaries.
      if (json.has("sessions")) {
        // getAsJsonArray throws if "sessions" is not an array, which makes the whole result null.
        // Entries that fail conversion are dropped, and every other field keeps its default.
        val sessions = json.getAsJsonArray("sessions").mapNotNull { parseSessionSummary(it) }
        ExtractedResponse(sessions = sessions)
      } else {
        // ExecuteShellResponse: stdout + stderr + exitCode
        val rawStdout = json.get("stdout").asStringOrNull()
        val rawStderr = json.get("stderr").asStringOrNull()
        // Placeholder stdout or stderr counts as empty output.
        val stdout = rawStdout?.takeUnless { isPlaceholderOutput(it) } ?: ""
        val stderr = rawStderr?.takeUnless { isPlaceholderOutput(it) } ?: ""
        // Example: stdout "a" with stderr "b" gives "a\nb". Empty stdout with stderr "b" gives
        // "b". Both empty gives "".
        val output = when {
          stdout.isNotEmpty() && stderr.isNotEmpty() -> "$stdout\n$stderr"
          stderr.isNotEmpty() -> stderr
          else -> stdout
        }
        // Unlike stdout and stderr, screen is not filtered for placeholders.
        val screen = json.get("screen").asStringOrNull()

        // stdout == "(empty)" combined with nothing else means the process never printed anything.
        val neverPrinted = output.isEmpty() && screen.isNullOrBlank() &&
          rawStdout == "(empty)" &&
          (rawStderr == null || rawStderr == "(empty)" || rawStderr == "(captured in stdout)")

        // An unrecognized status string becomes a null sessionStatus. A missing wall time becomes
        // 0.
        ExtractedResponse(
          output = output,
          screen = screen,
          sessionStatus = toSessionStatus(json.get("status").asStringOrNull()),
          exitCode = toExitCode(json.get("exitCode").asStringOrNull()),
          command = json.get("command").asStringOrNull(),
          directory = json.get("directory").asStringOrNull(),
          wallTimeMs = json.get("wallTimeMs").asLongOrNull() ?: 0L,
          hasProducedOutput = !neverPrinted,
        )
      }
    } catch (e: Exception) {
      // Any type or parse error yields null, so the card then shows payload values only.
      null // Not a recognized format
    }
  }

  /**
   * Returns null for elements that are not objects or that hold a field of the wrong type. A
   * missing sessionId or command becomes an empty string.
   */
  private fun parseSessionSummary(element: JsonElement): CustomToolUiState.SessionSummaryItem? {
    val obj = element as? JsonObject ?: return null
    return try {
      CustomToolUiState.SessionSummaryItem(
        sessionId = obj.get("sessionId").asStringOrNull().orEmpty(),
        command = obj.get("command").asStringOrNull().orEmpty(),
        status = toSessionStatus(obj.get("status").asStringOrNull()),
        exitCode = toExitCode(obj.get("exitCode").asStringOrNull()),
        wallTimeMs = obj.get("wallTimeMs").asLongOrNull() ?: 0L,
      )
    } catch (e: Exception) {
      null
    }
  }

  private companion object {
    /**
     * An absent key and an explicit JSON null both give null. asString throws on arrays and
     * objects, and callers catch that.
     */
    private fun JsonElement?.asStringOrNull(): String? {
      return if (this == null || this.isJsonNull) null else this.asString
    }

    /**
     * asLong throws on non-numeric values. Callers catch this and turn the whole item or response
     * into null.
     */
    private fun JsonElement?.asLongOrNull(): Long? {
      return if (this == null || this.isJsonNull) null else this.asLong
    }

    /**
     * Lowercasing with Locale.US keeps matching independent of the default locale, so "RUNNING"
     * maps to RUNNING. Unknown or null input gives null.
     */
    fun toSessionStatus(raw: String?): CustomToolUiState.ShellSessionStatus? =
      when (raw?.lowercase(Locale.US)) {
        "running" -> CustomToolUiState.ShellSessionStatus.RUNNING
        "finished" -> CustomToolUiState.ShellSessionStatus.FINISHED
        "killed" -> CustomToolUiState.ShellSessionStatus.KILLED
        "error" -> CustomToolUiState.ShellSessionStatus.ERROR
        else -> null
      }

    /**
     * "(running)" means no exit code exists yet. Any other value, including null, passes through
     * unchanged.
     */
    fun toExitCode(raw: String?): String? = if (raw == "(running)") null else raw
  }
}

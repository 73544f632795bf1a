/*
 * Holds what a conversation keeps of its ACP session. A dialect reads agent messages into
 * AcpStateUpdates, and apply folds each into a new copy of the immutable state, one kind of field
 * at a time; the conversation keeps the result and publishes it with its state. Permission
 * requests, connection states and failure messages are further plain values. extractErrorMessage
 * walks a throwable's causes and stops at one that is its own cause; e.g. a wrapper with a blank
 * message around an exception saying disk full gives disk full.
 */
package com.google.studiobot.agentsdk.conversations

import kotlinx.serialization.json.JsonElement

/**
 * What a conversation with an ACP agent knows of its session: the agent, the config options it
 * offers (the model and thought level apart from the others), its modes and commands.
 */
data class AcpSessionState(
  val sessionId: String? = null,
  val agentVersion: String? = null,
  val protocolVersion: Int? = null,
  val modelOption: ConfigOption.SelectOption? = null,
  val thoughtLevelOption: ConfigOption.SelectOption? = null,
  val configOptions: List<ConfigOption> = emptyList(),
  val modes: List<Mode> = emptyList(),
  val activeModeId: String? = null,
  val commands: List<AvailableCommand> = emptyList(),
) {
  /** An option the agent lets the user set for the session. */
  sealed interface ConfigOption {
    val id: String
    val name: String
    val description: String?

    data class SelectOption(
      override val id: String,
      override val name: String,
      override val description: String?,
      val currentValue: String,
      val options: List<Item>,
    ) : ConfigOption {
      // Null when the agent's current value matches none of its items, e.g. value x with items a
      // and b.
      val currentItem: Item?
        get() = options.firstOrNull { it.value == currentValue }

      /** One value to choose; [group] names the group the agent lists it under. */
      data class Item(val value: String, val name: String, val description: String? = null, val group: String? = null)
    }

    data class BooleanOption(
      override val id: String,
      override val name: String,
      override val description: String?,
      val currentValue: Boolean,
    ) : ConfigOption
  }

  /** A value to set a config option to. */
  sealed interface ConfigOptionValue {
    data class StringValue(val value: String) : ConfigOptionValue

    data class BoolValue(val value: Boolean) : ConfigOptionValue
  }

  data class Mode(val id: String, val name: String, val description: String? = null)

  data class AvailableCommand(val name: String, val description: String)

  /**
   * Each update replaces its fields wholesale and keeps the rest. ConfigOptions sets the model,
   * the thought level and the option list together, so a null model there clears an earlier one.
   * Modes sets the active mode along with the list. Title leaves the state as it is; the
   * conversation takes it as its title instead.
   */
  fun apply(update: AcpStateUpdate): AcpSessionState =
    when (update) {
      is AcpStateUpdate.ConfigOptions -> copy(modelOption = update.modelOption, thoughtLevelOption = update.thoughtLevelOption, configOptions = update.configOptions)
      is AcpStateUpdate.Modes -> copy(modes = update.modes, activeModeId = update.activeModeId)
      is AcpStateUpdate.ActiveMode -> copy(activeModeId = update.modeId)
      is AcpStateUpdate.Commands -> copy(commands = update.commands)
      is AcpStateUpdate.Title -> this
    }
}

/** A change of an ACP session that the conversation keeps, as a dialect reads it from the agent. */
sealed interface AcpStateUpdate {
  data class ConfigOptions(
    val modelOption: AcpSessionState.ConfigOption.SelectOption?,
    val thoughtLevelOption: AcpSessionState.ConfigOption.SelectOption?,
    val configOptions: List<AcpSessionState.ConfigOption>,
  ) : AcpStateUpdate

  data class Modes(val modes: List<AcpSessionState.Mode>, val activeModeId: String?) : AcpStateUpdate

  /**
   * A null mode id clears the active mode.
   */
  data class ActiveMode(val modeId: String?) : AcpStateUpdate

  data class Commands(val commands: List<AcpSessionState.AvailableCommand>) : AcpStateUpdate

  /** The agent's title for the session; the conversation takes it as its own. */
  data class Title(val title: String) : AcpStateUpdate
}

/**
 * An ACP agent asks leave for its tool call [toolCallId]: [kind] is the ACP tool kind (read, edit,
 * delete, move, search, execute, fetch, think, other), [locations] the files it touches.
 */
data class AcpPermissionRequest(
  val toolCallId: String,
  val toolName: String?,
  val kind: String?,
  val rawInput: JsonElement?,
  val options: List<AcpPermissionOption>,
  val locations: List<String> = emptyList(),
  val newContent: String? = null,
  val diff: String? = null,
  val meta: JsonElement? = null,
)

/** One answer the agent offers to a permission request; [kind] is ALLOW_ONCE, ALLOW_ALWAYS, REJECT_ONCE or REJECT_ALWAYS. */
data class AcpPermissionOption(val id: String, val name: String, val kind: String)

/** Where the connection to an ACP agent stands. */
sealed interface AcpAgentState {
  data object Disconnected : AcpAgentState

  data object Connecting : AcpAgentState

  data class Connected(val agentName: String?, val agentVersion: String?) : AcpAgentState

  data class Failed(val message: String) : AcpAgentState
}

/** The message to show for this failure: the first non-blank message down its causes, or its class name. */
fun Throwable.extractErrorMessage(): String =
  generateSequence(this) { it.cause.takeIf { cause -> cause !== it } }.firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) }
    ?: this::class.simpleName.orEmpty()

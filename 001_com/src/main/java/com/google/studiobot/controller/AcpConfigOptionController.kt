/*
 * Builds and drives the ACP config pickers (the model and thought-level picker and the auxiliary
 * settings picker) for the active conversation, and saves and replays the user's choices per
 * agent. `activeConversationFlow` feeds two paths: the `init` collector re-sends saved values to a
 * fresh ACP conversation, and `uiState` combines each conversation with the set of option updates
 * still running to rebuild the pickers. User events go through `handleEvent`, which saves the
 * value in settings before sending it. Every send goes through `updateConfigOption`, which marks
 * the option as in flight so the matching picker shows loading until the send finishes. Values
 * travel as strings and are turned into a boolean or a string option value just before they reach
 * the conversation.
 */
package com.google.studiobot.controller

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.ui.AcpConfigEvent
import com.google.studiobot.ui.AcpConfigOptionsUiState
import com.google.studiobot.ui.AcpPickerItemUiState
import com.google.studiobot.ui.AcpPickerLabel
import com.google.studiobot.ui.AcpPickerUiState
import com.google.studiobot.ui.V2Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Updates a session config option on [conversation].
 *
 * [AcpConfigOptionController1] `invoke` delegates here.
 */
@Suppress("MethodMayBeStatic")
internal suspend fun defaultSetConfigOption(conversation: Conversation, configId: String, value: String) {
  // The raw string is converted here, so callers and settings only ever deal in strings.
  conversation.setConfigOption(configId, value.toAcpSessionStateConfigOption())
}

/** Strict `true`/`false` become a boolean value; anything else stays a string value. */
private fun String.toAcpSessionStateConfigOption(): AcpSessionState.ConfigOptionValue {
  // Only the exact lowercase "true" or "false" parse as booleans, so "True" or "1" stay string
  // values.
  return toBooleanStrictOrNull()?.let(AcpSessionState.ConfigOptionValue::BoolValue)
    ?: AcpSessionState.ConfigOptionValue.StringValue(this)
}

/**
 * Controller for the ACP config option pickers (model, thought level, and auxiliary config).
 *
 * This controller exposes the picker state via the [uiState] [StateFlow].
 */
class AcpConfigOptionController(
  private val scope: CoroutineScope,
  private val activeConversationFlow: StateFlow<SelectedConversation?> = MutableStateFlow(null),
  private val settings: () -> StudioBotSettings,
  @VisibleForTesting
  internal val setConfigOption: suspend (Conversation, String, String) -> Unit =
    { conversation, configId, value -> AcpConfigOptionController1(conversation, configId, value) },
) {
  // Keyed by conversation and option, so a pending update in one conversation never marks the same
  // option as loading in another.
  private data class InFlightOption(val conversationId: String, val configId: String)

  // Declared before `uiState` because the `initialValue` of `uiState` reads it while the object is
  // being constructed.
  private val _inFlightOptions = MutableStateFlow<Set<InFlightOption>>(emptySet())

  init {
    // Re-applies the saved config options for an ACP conversation that has no user query yet.
    activeConversationFlow
      .onEach { selectedConv ->
        val state = selectedConv?.state ?: return@onEach
        val conversation = selectedConv.conversation
        val agentId = state.metadata.agentDescriptor.id
        val acpState = state.acpSessionState ?: return@onEach
        // Replay only happens before the first user query, so choices made inside a conversation
        // that has already started are never overwritten.
        if (!state.isAcp || state.metadata.hasUserQuery()) {
          return@onEach
        }
        val savedOptions = settings().getAcpConfigOptions(agentId)
        (listOfNotNull(acpState.modelOption, acpState.thoughtLevelOption) + acpState.configOptions)
          .forEach { option ->
            val savedValue = savedOptions[option.id] ?: return@forEach
            when (option) {
              is AcpSessionState.ConfigOption.SelectOption -> {
                if (savedValue != option.currentValue) {
                  // A saved value that the agent no longer offers is skipped rather than sent; for
                  // example, if "fast" was saved but the options are only "slow" and "medium",
                  // nothing happens.
                  if (option.options.any { it.value == savedValue }) {
                    updateConfigOption(conversation, option.id, savedValue)
                  }
                }
              }
              is AcpSessionState.ConfigOption.BooleanOption -> {
                // Compares against the `toString` of the current boolean, so a saved "true" on an
                // option already `true` sends nothing, and any saved value other than "true" or
                // "false" is ignored.
                if (
                  savedValue != option.currentValue.toString() &&
                    (savedValue == "true" || savedValue == "false")
                ) {
                  updateConfigOption(conversation, option.id, savedValue)
                }
              }
            }
          }
      }
      .launchIn(scope)
  }

  val uiState: StateFlow<AcpConfigOptionsUiState> =
    activeConversationFlow
      .combine(_inFlightOptions) { selectedConv, inFlightOptions ->
        computeUiState(selectedConv, inFlightOptions)
      }
      .stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = computeUiState(activeConversationFlow.value, _inFlightOptions.value),
      )

  fun handleEvent(event: AcpConfigEvent) {
    // Events that arrive with no active conversation are dropped without saving anything.
    val activeConv = activeConversationFlow.value ?: return
    val conversation = activeConv.conversation
    val agentId = activeConv.state.metadata.agentDescriptor.id

    val (configId, value) =
      when (event) {
        is AcpConfigEvent.SelectConfigOption -> {
          val configId = event.configId
          val value = event.value
          // The value is saved per agent before it is sent, so the `init` replay can restore it
          // for the next new conversation of the same agent.
          settings().setAcpConfigOption(agentId, configId, value)
          configId to value
        }
        is AcpConfigEvent.ToggleConfigOption -> {
          val configId = event.configId
          // A toggle is stored as "true" or "false", which `toAcpSessionStateConfigOption` later
          // turns back into a boolean value.
          val value = event.isChecked.toString()
          settings().setAcpConfigOption(agentId, configId, value)
          configId to value
        }
      }
    updateConfigOption(conversation, configId, value)
  }

  private fun updateConfigOption(conversation: Conversation, configId: String, value: String) {
    val inFlight = InFlightOption(conversation.id, configId)
    // Runs asynchronously, so the caller returns before the conversation has applied the value.
    scope.launch {
      _inFlightOptions.update { it + inFlight }
      try {
        setConfigOption(conversation, configId, value)
      } finally {
        // Removal sits in `finally`, so the loading state also clears when the send throws or is
        // cancelled.
        _inFlightOptions.update { it - inFlight }
      }
    }
  }

  private fun computeUiState(
    selectedConv: SelectedConversation?,
    inFlightOptions: Set<InFlightOption>,
  ): AcpConfigOptionsUiState {
    val agentViewState = selectedConv?.state
    // Non-ACP conversations hide the whole config area. An ACP conversation with no session state
    // still shows it, but both pickers end up with no items.
    if (agentViewState == null || !agentViewState.isAcp) {
      return AcpConfigOptionsUiState(isVisible = false)
    }

    val conversationId = selectedConv.conversation.id
    val acpSessionState = agentViewState.acpSessionState
    return AcpConfigOptionsUiState(
      isVisible = true,
      modelPickerState =
        buildModelPickerUiState(conversationId, acpSessionState, inFlightOptions),
      auxiliaryConfigPickerState =
        buildAuxiliaryConfigPickerUiState(conversationId, acpSessionState, inFlightOptions),
    )
  }

  // Model and thought level share one picker: a divider separates their sections, and the label
  // joins their selected names, for example "Pro · High".
  private fun buildModelPickerUiState(
    conversationId: String,
    acpSessionState: AcpSessionState?,
    inFlightOptions: Set<InFlightOption>,
  ): AcpPickerUiState {
    val builder = AcpOptionsSectionBuilder()
    acpSessionState?.modelOption?.let { builder.addOption(it) }
    acpSessionState?.thoughtLevelOption?.let { builder.addOption(it) }

    val label =
      if (builder.selectedLabels.isEmpty()) {
        null
      } else {
        AcpPickerLabel.Text(builder.selectedLabels.joinToString(" · "))
      }

    val modelOptionId = acpSessionState?.modelOption?.id
    val thoughtLevelOptionId = acpSessionState?.thoughtLevelOption?.id
    // The picker shows loading while either of its two options is being sent for this
    // conversation.
    val isLoading =
      (modelOptionId != null &&
        inFlightOptions.contains(InFlightOption(conversationId, modelOptionId))) ||
        (thoughtLevelOptionId != null &&
          inFlightOptions.contains(InFlightOption(conversationId, thoughtLevelOptionId)))

    return AcpPickerUiState(
      isVisible = builder.items.isNotEmpty(),
      label = label,
      items = builder.items,
      isLoading = isLoading,
    )
  }

  private fun buildAuxiliaryConfigPickerUiState(
    conversationId: String,
    acpSessionState: AcpSessionState?,
    inFlightOptions: Set<InFlightOption>,
  ): AcpPickerUiState {
    // The auxiliary picker always uses the settings icon as its label, whatever is selected.
    if (acpSessionState == null) {
      return AcpPickerUiState(isVisible = false)
    }

    val builder = AcpOptionsSectionBuilder()
    acpSessionState.configOptions.forEach { builder.addOption(it) }

    val isLoading =
      acpSessionState.configOptions.any {
        inFlightOptions.contains(InFlightOption(conversationId, it.id))
      }

    return AcpPickerUiState(
      isVisible = builder.items.isNotEmpty(),
      label =
        AcpPickerLabel.Icon(
          keyedIcon = KeyedIcon(AllIconsKeys.General.Settings),
          contentDescription = V2Bundle.message("sml.studiobot.v2.trajectory.acpConfigPicker.contentDescription"),
        ),
      items = builder.items,
      isLoading = isLoading,
    )
  }

  // Accumulates picker items across several options in insertion order, adding dividers between
  // sections and headers that are never repeated.
  private class AcpOptionsSectionBuilder(
    val items: MutableList<AcpPickerItemUiState> = mutableListOf(),
    val selectedLabels: MutableList<String> = mutableListOf(),
  ) {
    private val addedHeaders = mutableSetOf<String>()
    private var hasPrecedingSection = false

    fun addOption(option: AcpSessionState.ConfigOption) {
      when (option) {
        is AcpSessionState.ConfigOption.SelectOption -> {
          startSection()
          addHeader(option.name)
          // Only select options with a non-blank current item add to the label; boolean options
          // never do.
          option.currentItem?.name?.takeIf { it.isNotBlank() }?.let { selectedLabels.add(it) }
          for (item in option.options) {
            // Group headers share the set of seen headers with option names, so a group reused
            // across items or options gets a single header.
            item.group?.let { addHeader(it) }
            items.add(
              AcpPickerItemUiState.SelectableOption(
                configId = option.id,
                value = item.value,
                label = item.name,
                description = item.description,
                isSelected = (item.value == option.currentValue),
              )
            )
          }
        }
        is AcpSessionState.ConfigOption.BooleanOption -> {
          // Boolean options get a divider but no header; their name appears only as the toggle
          // label.
          startSection()
          items.add(
            AcpPickerItemUiState.ToggleOption(
              configId = option.id,
              label = option.name,
              description = option.description,
              isChecked = option.currentValue,
            )
          )
        }
      }
    }

    private fun startSection() {
      // A divider is added only before the second and later sections, and never twice in a row.
      if (hasPrecedingSection && items.isNotEmpty() && items.last() !is AcpPickerItemUiState.Divider) {
        items.add(AcpPickerItemUiState.Divider)
      }
      hasPrecedingSection = true
    }

    private fun addHeader(label: String) {
      // `add` returns false for a label already seen, so each header text appears at most once in
      // the whole picker.
      if (addedHeaders.add(label)) {
        items.add(AcpPickerItemUiState.Header(label))
      }
    }
  }
}

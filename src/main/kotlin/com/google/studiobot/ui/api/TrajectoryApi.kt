package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Where the agent chat shows files in its own panel; actions find it in their data context. */
interface NestedEditorHost

object TrajectoryDataKeys {
  @JvmField val NESTED_EDITOR_HOST: DataKey<NestedEditorHost> = DataKey.create("studiobot.trajectory.nestedEditorHost")
}

/**
 * Keeps the cards of a timeline's tool calls: for each call whose payload a registered
 * [ToolPayloadRenderer] can render, that renderer and the presenter it made for the call, fed with
 * the call's step as it changes (or, for a renderer that draws the card itself, its controller of
 * the latest step). A call that no renderer claims has no card here; the timeline draws it plainly.
 */
class ToolPresenterStore(val project: Project) {
  /** The card of one tool call: its renderer, the latest payload, and the renderer's presenter or controller. */
  class Card(
    val renderer: ToolPayloadRenderer<ToolCallPayload<*>, PayloadController>,
    val payload: ToolCallPayload<*>,
    val presenter: ToolPayloadPresenter?,
    val controller: PayloadController?,
  )

  private class Entry(val card: Card, val step: MutableStateFlow<ToolCallStep>)

  private val entries = mutableMapOf<String, Entry>()
  private val permissionsApprovalUiState = MutableStateFlow(PermissionsApprovalUiState())
  private val _cards = MutableStateFlow<Map<String, Card>>(emptyMap())

  /** The cards by the id of their tool call's step. */
  val cards: StateFlow<Map<String, Card>> = _cards.asStateFlow()

  fun get(stepId: String): Card? = _cards.value[stepId]

  /**
   * Feeds the tool calls [steps] of the conversation on screen to their cards, making a card when
   * a call first has a payload that a renderer claims; the cards of calls no longer shown are hidden.
   */
  @Synchronized
  @Suppress("DEPRECATION", "UNCHECKED_CAST")
  fun update(steps: List<ToolCallStep>, userRequests: StateFlow<Map<UserRequestKey, UserRequest<*>>>, permissions: PermissionsApprovalUiState) {
    permissionsApprovalUiState.value = permissions
    val ids = steps.mapTo(HashSet()) { it.id }
    entries.keys.filter { it !in ids }.forEach { id -> entries.remove(id)?.card?.let { it.presenter?.onHidden(); it.controller?.onHidden() } }
    for (step in steps) {
      val payload = step.payload ?: continue
      // Steps change in place; a copy tells the flow that this state is new.
      val snapshot = StepSnapshot(step.id, step.toolCallId, step.toolName, step.args, payload, step.status, step.response)
      val entry = entries[step.id]
      if (entry != null) {
        if (entry.step.value == snapshot) continue
        entry.step.value = snapshot
        if (entry.card.presenter == null) {
          entry.card.controller?.onHidden()
          entries[step.id] = Entry(Card(entry.card.renderer, payload, null, entry.card.renderer.createController(project, step.id, snapshot, payload)), entry.step)
        }
        continue
      }
      val renderer = ToolPayloadRenderer.EP_NAME.extensionList.firstOrNull { it.canRender(payload) } as ToolPayloadRenderer<ToolCallPayload<*>, PayloadController>? ?: continue
      val stepFlow = MutableStateFlow<ToolCallStep>(snapshot)
      val presenter = renderer.createPresenter(project, step.id, stepFlow, payload, userRequests, permissionsApprovalUiState)
      val controller = if (presenter == null) renderer.createController(project, step.id, snapshot, payload) else null
      entries[step.id] = Entry(Card(renderer, payload, presenter, controller), stepFlow)
    }
    _cards.value = entries.mapValues { it.value.card }
  }

  /** Hides all cards. */
  @Synchronized
  fun clear() {
    entries.values.forEach { it.card.presenter?.onHidden(); it.card.controller?.onHidden() }
    entries.clear()
    _cards.value = emptyMap()
  }

  private data class StepSnapshot(
    override val id: String,
    override val toolCallId: String,
    override val toolName: String,
    override val args: Map<String, Any?>,
    override val payload: ToolCallPayload<*>,
    override val status: StepStatus,
    override val response: Response,
  ) : ToolCallStep
}

/** What an empty conversation shows: a greeting, the user's name and queries to start from; registered on [EP_NAME]. */
interface EmptyStateProvider {
  val suggestedQueries: List<String>
  val greeting: String
  val userName: String?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<EmptyStateProvider> = ExtensionPointName.create("com.android.sml.emptyStateProvider")
  }
}

/*
 * Models each screen of the agent chat as an immutable state the UI renders. The sealed
 * TrajectoryUiState picks the screen, and only Timeline carries the full chat: its items, top bar,
 * input area, pickers and banners. Most nested states have defaults, so a Timeline built from
 * timelineState, topBarState and queryBoxState alone shows a plain, enabled query box. Sealed
 * sub-hierarchies stand for choices shown in one place at a time. Examples are what fills the
 * input area, whether the nested editor is open, and which step of agent setup the card shows.
 */
package com.google.studiobot.ui

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.EmptyStateMessage
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.AgentIcon
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.controller.Banner
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.progressui.ProgressUiState
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryReference
import org.jetbrains.jewel.ui.icon.IconKey

/** What the agent chat shows: exactly one screen at a time. */
sealed interface TrajectoryUiState {
  data object Initializing : TrajectoryUiState

  /**
   * The agent setup screen; its card says which step of setup shows.
   */
  data class AgentSelection(val cardState: AgentSelectionCardUiState) : TrajectoryUiState

  /** No model can answer yet: how to set one up. */
  data class Onboarding(val onboardingUiState: OnboardingUiState) : TrajectoryUiState

  /** The IDE does not let the chat use the project's code until the user agrees. */
  data class ContextApproval(val projectName: String) : TrajectoryUiState

  /** Another IDE instance holds the project's conversations. */
  data object ConversationStoreLocked : TrajectoryUiState

  /**
   * The chat itself. userInputAreaUiState decides whether the query box or a request from the
   * agent fills the input area.
   */
  data class Timeline(
    val timelineState: TimelineState,
    val topBarState: TopBarUiState,
    val queryBoxState: QueryBoxState,
    val userInputAreaUiState: UserInputAreaUiState = UserInputAreaUiState.QueryBox,
    val modelPickerState: ModelPickerUiState = ModelPickerUiState(),
    val acpConfigOptionsState: AcpConfigOptionsUiState = AcpConfigOptionsUiState(),
    val permissionModeUiState: PermissionModeUiState = PermissionModeUiState(),
    val isEnabled: Boolean = true,
    val isSubmitEnabled: Boolean = true,
    val progressUiState: ProgressUiState = ProgressUiState.Inactive,
    val acpPromotionState: AcpPromotionState? = null,
    val banners: List<Banner> = emptyList(),
    val tierBadgeUiState: TierBadgeUiState? = null,
    val contextUsageState: ContextUsageState? = null,
    val nestedEditorUiState: NestedEditorUiState = NestedEditorUiState.Closed,
  ) : TrajectoryUiState
}

/** The conversation on screen and its items. */
data class TimelineState(
  val selectedConversationId: String?,
  val items: List<TimelineItemUiState> = emptyList(),
  val isGenerating: Boolean = false,
  /** Bumped to move focus back to the query box. */
  val focusRequestCount: Int = 0,
  val emptyState: EmptyStateUiState? = null,
)

/** What an empty conversation shows: a greeting and queries to start from. */
data class EmptyStateUiState(val greeting: String, val userName: String?, val suggestedQueries: List<String>)

data class OnboardingUiState(val message: EmptyStateMessage)

/**
 * Every kind of item exposes a key, so items can be told apart whatever their kind.
 */
sealed interface TimelineItemUiState {
  val key: String

  data class UserQuery(
    override val key: String,
    val stepId: String,
    val text: String,
    /** The query as markdown, HTML escaped; null shows the plain text. */
    val markdown: String?,
    val references: List<Reference> = emptyList(),
    val blobs: List<Blob> = emptyList(),
    val comments: List<CommentsUiState> = emptyList(),
    val isEditable: Boolean = false,
  ) : TimelineItemUiState

  data class ModelResponse(override val key: String, val stepId: String, val markdown: String, val thought: String?, val isStreaming: Boolean) :
    TimelineItemUiState

  /** A tool call: its arguments as the model wrote them and, once it ran, its answer. */
  data class ToolCall(override val key: String, val toolName: String, val args: String, val status: StepStatus, val response: String?) :
    TimelineItemUiState

  /** A run that ended without an answer. */
  data class Error(override val key: String, val message: String) : TimelineItemUiState

  /** A span of a query that refers to [reference]. */
  data class Reference(val range: TextRange, val reference: QueryReference)

  data class CommentsUiState(val texts: List<String>)
}

/**
 * HIDDEN is the top bar's default.
 */
enum class OpenInNewTabButtonState { HIDDEN, DISABLED, ENABLED }

/**
 * Every field has a default, so an empty top bar is simply TopBarUiState().
 */
data class TopBarUiState(
  val title: String? = null,
  val conversations: List<ConversationUiState> = emptyList(),
  /** Activity of the conversations not on screen. */
  val status: ConversationStatus? = null,
  val repairingAttemptsCount: Int = 0,
  val newConversationActionShortcutText: String? = null,
  val cycleActionShortcutText: String? = null,
  val nextActionShortcutText: String? = null,
  val previousActionShortcutText: String? = null,
  val openInNewTabButtonState: OpenInNewTabButtonState = OpenInNewTabButtonState.HIDDEN,
  val hasUnreadResponse: Boolean = false,
  val openConversationsInNewTab: Boolean = false,
  val isNewConversationActionEnabled: Boolean = true,
  val agentSelector: AgentSelectorUiState? = null,
)

/**
 * openInNewTabButtonEnabled is set per conversation, beside the top bar's single
 * openInNewTabButtonState.
 */
data class ConversationUiState(
  val id: String,
  val title: String,
  val isSelected: Boolean,
  val canRename: Boolean,
  val openInNewTabButtonEnabled: Boolean,
  val hasUnreadResponse: Boolean,
  val activityState: ConversationActivityState,
  val agentUiState: ConversationAgentUiState?,
)

data class ConversationAgentUiState(val displayName: String, val icon: AgentIcon?)

sealed interface ConversationActivityState {
  data object Idle : ConversationActivityState
  data object Responding : ConversationActivityState
  data object ToolRunning : ConversationActivityState
  data object WaitingForUser : ConversationActivityState
  data object Done : ConversationActivityState
  data object StoppedDueToError : ConversationActivityState
}

data class AgentSelectorUiState(
  val currentAgent: AgentSelectorItemUiState?,
  val items: List<AgentSelectorItemUiState>,
  val isLocked: Boolean,
  val isVisible: Boolean,
)

data class AgentSelectorItemUiState(
  val id: String,
  val displayName: String,
  val isSelected: Boolean,
  val isBuiltIn: Boolean,
  val isSelectable: Boolean,
  val icon: AgentIcon?,
  val accessibleName: String,
)

/** The agent setup card: agents to set up, a terms step, an install under way or failed. */
sealed interface AgentSelectionCardUiState {
  data class AgentList(val options: List<AgentDescriptor>) : AgentSelectionCardUiState

  data class Terms(val pendingProviderId: String, val title: String, val description: String, val pendingAgentIcon: AgentIcon?) :
    AgentSelectionCardUiState

  data class Installing(val displayName: String) : AgentSelectionCardUiState

  data class InstallFailed(val providerId: String, val displayName: String, val errorMessage: String) : AgentSelectionCardUiState
}

/** Invites the user to try agents of other providers. */
data class AcpPromotionState(val agentNames: List<String>)

/**
 * Closed is the default in Timeline. Open carries both the selected tab and every tab.
 */
sealed interface NestedEditorUiState {
  data object Closed : NestedEditorUiState

  data class Open(val currentTab: NestedEditorTabUiState, val tabs: List<NestedEditorTabUiState>) : NestedEditorUiState
}

/**
 * filePath identifies the tab in NestedEditorEvent's SelectTab and OpenInIdeTab.
 */
data class NestedEditorTabUiState(val title: String, val icon: KnownIcon, val filePath: String, val isSelected: Boolean)

/** What stands in the place of the query box. */
sealed interface UserInputAreaUiState {
  /**
   * The default in Timeline.
   */
  data object QueryBox : UserInputAreaUiState

  data class AskUser(val userRequest: AskUserRequest) : UserInputAreaUiState

  data class Elicitation(val userRequest: ElicitationRequest) : UserInputAreaUiState

  data class AuthMethodSelector(val userRequest: AuthMethodRequest) : UserInputAreaUiState

  data class PermissionRequest(val permissionsApprovalUiState: PermissionsApprovalUiState) : UserInputAreaUiState

  data object IconSelector : UserInputAreaUiState
}

/** The agent asks the user to choose among [options] (or type an answer). */
data class AskUserRequest(val question: String, val options: List<String>, val allowMultiple: Boolean = false)

/** The agent asks the user to fill in [fields]. */
data class ElicitationRequest(val message: String, val fields: List<String>)

/** An agent needs the user to sign in with one of [methods] (id to name). */
data class AuthMethodRequest(val agentId: String, val methods: Map<String, String>)

/**
 * currentModelLabel is derived, not stored. With models a→Alpha and b→Beta and selectedModelId b,
 * it is Beta; with an unknown or null id, it is null.
 */
data class ModelPickerUiState(val models: List<ModelItem> = emptyList(), val selectedModelId: String? = null) {
  data class ModelItem(val id: String, val displayName: String)

  /** The name of the selected model; null when none is. */
  val currentModelLabel: String?
    get() = models.firstOrNull { it.id == selectedModelId }?.displayName
}

/**
 * By default the mode picker is hidden and the mode is AGENT_SUPERVISION.
 */
data class PermissionModeUiState(val currentMode: PermissionMode = PermissionMode.AGENT_SUPERVISION, val isVisible: Boolean = false)

/** The leave a tool call waits for; without a request key there is none. */
data class PermissionsApprovalUiState(val requestKey: UserRequestKey? = null, val toolName: String = "", val description: String = "")

data class TierBadgeUiState(val text: String, val tooltip: String)

/** How much of the model's context the conversation takes. */
data class ContextUsageState(val usedTokens: Long, val tokenLimit: Int)

enum class BannerType { Information, Warning, Error }

/**
 * A picker's label is either text or an icon with a content description.
 */
sealed interface AcpPickerLabel {
  data class Text(val text: String) : AcpPickerLabel

  /**
   * key and tooltip read straight through to keyedIcon and contentDescription, so tooltip is never
   * null here.
   */
  data class Icon(val keyedIcon: KeyedIcon, val contentDescription: String) : AcpPickerLabel {
    val key: IconKey get() = keyedIcon.iconKey
    val tooltip: String? get() = contentDescription
  }
}

/**
 * The rows of an ACP options picker. The selectable and toggle rows carry the configId that
 * AcpConfigEvent's SelectConfigOption and ToggleConfigOption name.
 */
sealed interface AcpPickerItemUiState {
  data class Header(val label: String) : AcpPickerItemUiState

  data object Divider : AcpPickerItemUiState

  data class SelectableOption(val configId: String, val value: String, val label: String, val description: String?, val isSelected: Boolean) :
    AcpPickerItemUiState

  data class ToggleOption(val configId: String, val label: String, val description: String?, val isChecked: Boolean) : AcpPickerItemUiState
}

package com.google.studiobot.ui.api

import androidx.compose.runtime.Composable
import com.android.studio.ml.bot.ui.compose.terminal.TerminalState
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** What a tool call's card does when the user acts on it. */
interface PayloadController {
  /** The card is no longer shown. */
  fun onHidden() {}
}

/** Computes a tool call card's state from its step; one per card, stopped when the card is hidden. */
interface ToolPayloadPresenter : PayloadController {
  val uiState: StateFlow<CustomToolUiState?>

  override fun onHidden()
}

/** The presenter of a shell command's card, which also owns the card's terminal. */
interface RunShellCommandToolPayloadPresenter : ToolPayloadPresenter {
  fun getTerminalState(): TerminalState?

  fun cancel()
}

/** The presenter of a file read's card: it opens the file at a line. */
interface ReadFileToolPayloadPresenter : ToolPayloadPresenter {
  fun navigateToPath(line: Int)
}

/** The presenter of a file outline's card: it opens the file at an item's line. */
interface ReadFileOutlineToolPayloadPresenter : ToolPayloadPresenter {
  fun navigateToPath(line: Int)
}

/** The presenter of a search's card: it opens a result. */
interface SearchResultsToolPayloadPresenter : ToolPayloadPresenter {
  fun openResult(result: CustomToolUiState.SearchResult)
}

/** The presenter of a file analysis's card. */
interface AnalyzeFileToolPayloadPresenter : ToolPayloadPresenter

/** The presenter of a URL read's card. */
interface ReadUrlToolPayloadPresenter : ToolPayloadPresenter

/**
 * Shows the tool call payloads of type [P] in the conversation; registered on [EP_NAME]. The
 * timeline gives each tool call to the first renderer that [canRender] its payload.
 */
interface ToolPayloadRenderer<P : ToolCallPayload<*>, C : PayloadController> {
  fun canRender(payload: ToolCallPayload<*>): Boolean

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  fun createController(project: Project, stepId: String, step: ToolCallStep, payload: P): C? = null

  fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: P,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter? = null

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  fun Render(payload: P, controller: C) {}

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<ToolPayloadRenderer<*, *>> = ExtensionPointName.create("com.android.sml.toolPayloadRenderer")
  }
}

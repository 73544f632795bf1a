package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.ElicitationOperations
import com.agentclientprotocol.model.CompleteElicitationNotification
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.CreateTerminalResponse
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.KillTerminalCommandResponse
import com.agentclientprotocol.model.PermissionOption
import com.agentclientprotocol.model.ReadTextFileResponse
import com.agentclientprotocol.model.ReleaseTerminalResponse
import com.agentclientprotocol.model.RequestPermissionResponse
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.TerminalOutputResponse
import com.agentclientprotocol.model.WaitForTerminalExitResponse
import com.agentclientprotocol.model.WriteTextFileResponse
import com.google.studiobot.agentsdk.acp.v1.IdeV1FsOperations
import com.google.studiobot.agentsdk.acp.v1.IdeV1TerminalOperations
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Client-side implementation of ClientSessionOperations for the IDE (JetBrains plugin).
 * This class delegates operations to specialized handlers:
 * - [IdePermissionHandler] for permission requests
 * - [IdeSessionNotificationHandler] for session notifications
 * - [IdeV1FsOperations] for file system operations
 * - [IdeV1TerminalOperations] for terminal operations
 *
 * @param project The current IntelliJ project.
 * @param conversationId Optional conversation ID.
 * @param permissionHandler Handler for permission requests.
 * @param notificationHandler Handler for session notifications.
 * @param fsOps File system operations handler.
 * @param terminalOps Terminal operations handler.
 * @param urlOpener Optional callback to open URLs. Defaults to BrowserUtil.browse().
 */
class IdeClientSessionOperations(
  private val project: Project,
  val conversationId: String? = null,
  val permissionHandler: IdePermissionHandler =
    IdePermissionHandler(project, conversationId),
  sessionAdapter: AcpSessionAdapter? = null,
  val notificationHandler: IdeSessionNotificationHandler =
    IdeSessionNotificationHandler(sessionAdapter),
  val fsOps: IdeV1FsOperations = IdeV1FsOperations(project, conversationId),
  val terminalOps: IdeV1TerminalOperations = IdeV1TerminalOperations(project),
  /** Optional callback to open URLs. Defaults to BrowserUtil.browse(). */
  var urlOpener: ((String) -> Unit)? = null,
) : ClientSessionOperations, ElicitationOperations {

  companion object {
    private val LOG = AcpLogger.getInstance(IdeClientSessionOperations::class.java)
  }

  /**
   * Optional handler for elicitation creation requests from the agent.
   * When set and it returns a response, that response takes precedence over the default handling.
   */
  var elicitationHandler: (suspend (CreateElicitationRequest) -> CreateElicitationResponse?)? = null

  /**
   * Optional callback invoked when the agent sends a completeElicitation notification.
   */
  var elicitationCompleteHandler: (suspend (CompleteElicitationNotification) -> Unit)? = null

  // ==========================================
  // File System Operations - delegated to IdeV1FsOperations
  // ==========================================

  override suspend fun fsReadTextFile(
    path: String,
    line: kotlin.UInt?,
    limit: kotlin.UInt?,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): ReadTextFileResponse {
    // line and limit are forwarded unchanged; any range checks happen in fsOps.
    return fsOps.fsReadTextFile(path, line, limit, _meta)
  }

  override suspend fun fsWriteTextFile(
    path: String,
    content: String,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): WriteTextFileResponse {
    return fsOps.fsWriteTextFile(path, content, _meta)
  }

  // ==========================================
  // Terminal Operations - delegated to IdeV1TerminalOperations
  // ==========================================

  override suspend fun terminalCreate(
    command: String,
    args: List<String>,
    cwd: String?,
    env: List<EnvVariable>,
    outputByteLimit: ULong?,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): CreateTerminalResponse {
    // outputByteLimit may be null and is passed as is; terminalOps decides what null means.
    return terminalOps.terminalCreate(command, args, cwd, env, outputByteLimit, _meta)
  }

  override suspend fun terminalOutput(
    terminalId: String,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): TerminalOutputResponse {
    return terminalOps.terminalOutput(terminalId, _meta)
  }

  override suspend fun terminalWaitForExit(
    terminalId: String,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): WaitForTerminalExitResponse {
    return terminalOps.terminalWaitForExit(terminalId, _meta)
  }

  override suspend fun terminalKill(
    terminalId: String,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): KillTerminalCommandResponse {
    return terminalOps.terminalKill(terminalId, _meta)
  }

  override suspend fun terminalRelease(
    terminalId: String,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): ReleaseTerminalResponse {
    return terminalOps.terminalRelease(terminalId, _meta)
  }

  // ==========================================
  // Session Operations - delegated to IdePermissionHandler and IdeSessionNotificationHandler
  // ==========================================

  /**
   * Handles permission requests from the ACP agent.
   * Delegates to [IdePermissionHandler] for processing and user interaction.
   */
  override suspend fun requestPermissions(
    toolCall: SessionUpdate.ToolCallUpdate,
    permissions: List<PermissionOption>,
    _meta: kotlinx.serialization.json.JsonElement?,
  ): RequestPermissionResponse {
    // The response, including the user's chosen option, comes entirely from permissionHandler.
    return permissionHandler.requestPermissions(toolCall, permissions, _meta)
  }

  /** Handles session notifications from the ACP agent. Delegates to [IdeSessionNotificationHandler]. */
  override suspend fun notify(
    notification: SessionUpdate,
    _meta: kotlinx.serialization.json.JsonElement?,
  ) {
    // _meta is not passed on; the notification handler only sees the SessionUpdate.
    notificationHandler.handleNotification(notification)
  }

  // ==========================================
  // Elicitation Operations
  // ==========================================

  override suspend fun createElicitation(
    request: CreateElicitationRequest,
  ): CreateElicitationResponse {
    // Check for custom handler first
    elicitationHandler?.let { handler ->
      try {
        // A null result from the custom handler falls through to the default URL handling below,
        // so the handler can claim only the requests it understands.
        handler(request)?.let { return it }
      } catch (e: CancellationException) {
        // CancellationException must be rethrown before the generic Exception catch, or a
        // cancelled coroutine would be logged as a handler failure and answered with Cancel
        // instead of stopping.
        throw e
      } catch (e: Exception) {
        LOG.warn("Custom elicitation handler failed", e)
        // A throwing custom handler ends the request with Cancel; it does not fall back to the
        // default handling.
        return CreateElicitationResponse(action = com.agentclientprotocol.model.ElicitationAction.Cancel)
      }
    }

    val mode = request.mode
    // Only URL-mode elicitations are handled by default; every other mode is declined with Cancel,
    // so the agent always gets an answer.
    if (mode !is com.agentclientprotocol.model.ElicitationMode.Url) {
      return CreateElicitationResponse(action = com.agentclientprotocol.model.ElicitationAction.Cancel)
    }

    val url = mode.url
    // The URL is checked before any opener runs, so a custom urlOpener never receives a URL that
    // failed isValidBrowserUrl.
    if (!isValidBrowserUrl(url)) {
      LOG.warn("Rejected ACP URL elicitation with invalid or unsafe scheme: $url")
      return CreateElicitationResponse(action = com.agentclientprotocol.model.ElicitationAction.Cancel)
    }

    // urlOpener is read at call time, so a later reassignment applies to the next elicitation;
    // when it is null, BrowserUtil.browse is used.
    val opener = urlOpener ?: { targetUrl: String -> BrowserUtil.browse(targetUrl) }
    return try {
      opener(url)
      // Accept is returned as soon as the opener returns, which means only that the browser was
      // asked to open the URL, not that the user finished anything there.
      CreateElicitationResponse(action = com.agentclientprotocol.model.ElicitationAction.Accept())
    } catch (e: CancellationException) {
      // Rethrown for the same reason as above, so cancellation is not turned into a Cancel
      // response.
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to open browser URL for elicitation: $url", e)
      // Any opener failure is reported to the agent as Cancel rather than propagated as an error.
      CreateElicitationResponse(action = com.agentclientprotocol.model.ElicitationAction.Cancel)
    }
  }

  override suspend fun completeElicitation(
    notification: CompleteElicitationNotification,
  ) {
    // The notification is logged even when no elicitationCompleteHandler is set.
    LOG.info("Received ACP completeElicitation notification: $notification")
    try {
      // With no handler set this is a no-op; handler errors other than cancellation are logged and
      // swallowed, so a notification never fails back to the agent.
      elicitationCompleteHandler?.invoke(notification)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Error in elicitationCompleteHandler", e)
    }
  }
}

package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.studiobot.agentsdk.conversations.AgentEnvironmentImpl
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.DefaultSessionStorage
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.UUID

/**
 * Context for agent execution.
 *
 * This interface contains state needed by agents during an invocation
 */
interface InvocationContext {

  val project: Project

  /** The list of local changes made across all invocations overall for this session. */
  @Deprecated("Will be removed when the changes drawer goes to Stable.")
  val changes: List<FileChange>

  /** The id of the current agent invocation run. */
  val agentTaskId: String?

  /** Whether this is a sub-agent invocation and was called by the main agent. */
  val isSubAgent: Boolean

  /** The id of the current session. */
  val sessionId: String

  /** Used for image attachments. */
  val imageAttachments: List<Blob>

  /**
   * Null when no reporting is wanted; sub-agent contexts always set it to null.
   */
  val contextCompressionRecorder: ContextCompressionRecorder?
  val tokenUsageReporter: ((Long) -> Unit)?

  /** Used for storing and retrieving agent session data. */
  val sessionStorage: SessionStorage

  /**
   * Storage of the top-level session; for sub-agents this still points at the parent's root
   * storage, while sessionStorage is their own.
   */
  val rootSessionStorage: SessionStorage

  val agentFolder: Path

  val permissions: PermissionChecker

  val model: ModelApi?

  val runConfig: RunConfig

  val generationConfig: GenerationConfig

  /**
   * Called on demand rather than stored as a set, so callers see the reverted files at the time of
   * the call.
   */
  val getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile>

  /** Tracks document states and changes for the agent. */
  val documentTracker: AgentDocumentTracker

  fun stopAgent()

  fun isAgentStopped(): Boolean

  /**
   * Each call without an argument gets a random UUID, so two sub-agents made this way never share
   * session storage unless the same id is passed.
   */
  fun makeSubAgentContext(newSessionId: String = UUID.randomUUID().toString()): InvocationContext {
    // This cast only succeeds when the receiver is InvocationContextImpl; any other implementation
    // throws ClassCastException. The copy keeps rootSessionStorage, permissions, model, the
    // document tracker and the stop state fields from the parent, while the sub-agent gets its own
    // storage keyed by the new session id.
    return (this as InvocationContextImpl).copy(
      sessionId = newSessionId,
      isSubAgent = true,
      // Sub-agents do not report token usage.
      tokenUsageReporter = null,
      sessionStorage =
        DefaultSessionStorage(
          project,
          AgentEnvironmentImpl.getProductionEnvironment(project),
          newSessionId,
        ),
    )
  }

  fun withPermissions(permissions: PermissionChecker): InvocationContext {
    // Same cast rule as makeSubAgentContext: only InvocationContextImpl receivers work. Everything
    // except permissions is carried over, including sessionId and isSubAgent.
    return (this as InvocationContextImpl).copy(permissions = permissions)
  }

  /**
   * create always produces a root context with isSubAgent false; sub-agent contexts come only from
   * makeSubAgentContext.
   */
  companion object {
    /**
     * Creates a new production InvocationContext.
     *
     * @param project the current project.
     * @param sessionId the ID of the session.
     * @param model the model to use for inference.
     * @param runConfig the run configuration for the agent.
     * @param generationConfig the generation configuration for the agent.
     * @param changes the list of local changes made across all invocations overall for this
     *   session.
     * @param agentTaskId the ID of the task this invocation is part of.
     * @param imageAttachments the list of image attachments.
     * @param contextCompressionRecorder the recorder for context compression.
     * @param tokenUsageReporter the reporter for token usage.
     * @param sessionStorage unused; a new storage is created for the session.
     * @param agentFolder the folder of the agent.
     * @param getFilesWithRecentlyRevertedChanges a callback that returns the files with recently
     *   reverted changes.
     * @param initialChecksums the initial checksums for the document tracker.
     * @return a new production InvocationContext.
     */
    fun create(
      project: Project,
      sessionId: String,
      model: ModelApi? = null,
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig.defaultForAgent(),
      changes: List<FileChange> = mutableListOf(),
      agentTaskId: String? = null,
      imageAttachments: List<Blob> = emptyList(),
      contextCompressionRecorder: ContextCompressionRecorder? = null,
      tokenUsageReporter: ((Long) -> Unit)? = null,
      sessionStorage: SessionStorage =
        DefaultSessionStorage(
          project,
          AgentEnvironmentImpl.getProductionEnvironment(project),
          sessionId,
        ),
      agentFolder: Path? = null,
      getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile> = { emptySet() },
      initialChecksums: Map<String, Long> = emptyMap(),
    ): InvocationContext {
      // A fresh storage keyed by sessionId is always built here, so the sessionStorage argument
      // never reaches the result, and its default is evaluated and discarded on each call.
      val storage =
        DefaultSessionStorage(
          project,
          AgentEnvironmentImpl.getProductionEnvironment(project),
          sessionId,
        )
      // The same storage object serves as both sessionStorage and rootSessionStorage, so a root
      // context reads and writes its root storage directly.
      return InvocationContextImpl(
        project = project,
        sessionId = sessionId,
        changes = changes,
        agentTaskId = agentTaskId,
        isSubAgent = false,
        imageAttachments = imageAttachments,
        contextCompressionRecorder = contextCompressionRecorder,
        tokenUsageReporter = tokenUsageReporter,
        sessionStorage = storage,
        rootSessionStorage = storage,
        agentFolder = agentFolder ?: storage.root,
        model = model,
        runConfig = runConfig,
        generationConfig = generationConfig,
        getFilesWithRecentlyRevertedChanges = getFilesWithRecentlyRevertedChanges,
        documentTracker = AgentDocumentTrackerImpl(initialChecksums),
      )
    }
  }
}

/*
 * Carries everything an agent run needs through its model and tool calls: the project, session and
 * task ids, both session storages, the agent folder, the model and generation settings, the
 * document tracker and the permission checker. The only mutable state is the stop flag, a single
 * AtomicBoolean behind stopAgent and isAgentStopped, so any thread may stop the run and any thread
 * may check it. A fresh instance builds its own PermissionChecker from the project. copy() keeps
 * the same checker and flag objects unless new ones are passed.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/** The state of one agent invocation; copies made for sub-agents share its stop flag, so stopping one stops all. */
data class InvocationContextImpl(
  override val project: Project,
  override val sessionId: String,
  @Deprecated("Will be removed when the changes drawer goes to Stable.") override val changes: List<FileChange>,
  override val agentTaskId: String?,
  override val isSubAgent: Boolean,
  override val imageAttachments: List<Blob>,
  override val contextCompressionRecorder: ContextCompressionRecorder?,
  override val tokenUsageReporter: ((Long) -> Unit)?,
  override val sessionStorage: SessionStorage,
  override val rootSessionStorage: SessionStorage,
  override val agentFolder: Path,
  override val model: ModelApi?,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val getFilesWithRecentlyRevertedChanges: () -> Set<VirtualFile>,
  override val documentTracker: AgentDocumentTracker,
  override val permissions: PermissionChecker = PermissionChecker(project),
  private val stopped: AtomicBoolean = AtomicBoolean(false),
) : InvocationContext {
  /**
   * Only raises the flag and never clears it. Nothing running is interrupted, so work ends only
   * where it next checks isAgentStopped.
   */
  override fun stopAgent() = stopped.set(true)

  override fun isAgentStopped(): Boolean = stopped.get()
}

package com.google.tools.aiplugin.editor.changereview.session

import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * Launch the review changes mode.
 */
interface ChangeReviewLauncher {
  /**
   * Request launching the change review mode. This may be executed as a background operation.
   * It's up to the implementation to schedule if needed.
   */
  fun launchReviewChangesConversation(getLaunchParameters: suspend () -> LaunchParameters): Job

  /**
   * Try to launch the change review. This method runs entirely in the caller context.
   */
  suspend fun launchReviewChangesConversation(
    launchParameters: LaunchParameters,
    modelId: ModelId,
    sourceConversationId: String?,
    edtDispatcher: CoroutineContext = Dispatchers.EDT,
  ): LaunchReviewChangesResult

  /**
   * Resolves the launcher as a project-level service, so each open project gets its own instance
   * and callers never construct one themselves.
   */
  companion object {
    fun getInstance(project: Project): ChangeReviewLauncher = project.service()
  }
}

/*
 * Gives conversation steps the project, model id and retry limit, plus a callback for reporting
 * review generation progress.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.project.Project

interface ConversationExecutionContext {
  val project: Project
  val modelId: ModelId
  val maxRetries: Int
  fun setProgress(progress: ReviewGenerationProgress)
}

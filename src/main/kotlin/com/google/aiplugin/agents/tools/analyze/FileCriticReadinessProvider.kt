/*
 * Lets providers registered on an extension point stop file analysis while the project model is
 * not ready. The companion asks each provider in turn.
 */
package com.google.aiplugin.agents.tools.analyze

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Tells whether the project model is ready for the code in a file to be analyzed (and so for the
 * results of semantic searches to be trusted); registered on [EP_NAME].
 */
interface FileCriticReadinessProvider {
  /** Null when analysis may go ahead, or the reason it cannot. */
  fun checkReadiness(project: Project, file: VirtualFile?): Readiness?

  enum class Severity {
    /** Goes away by itself, such as a sync in progress. */
    TRANSIENT,

    /** Needs the user to act, such as to sync the project. */
    ACTION_REQUIRED,
  }

  /**
   * message is the same text as reasonCannotAnalyze; AnalyzeFileTool puts it into its error.
   */
  data class Readiness(val reasonCannotAnalyze: String, val severity: Severity) {
    val message: String
      get() = reasonCannotAnalyze
  }

  /**
   * With no providers registered the answer is null, so analysis proceeds. Providers after the
   * first one that answers are not asked.
   */
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileCriticReadinessProvider> = ExtensionPointName.create("com.google.aiplugin.fileCriticReadinessProvider")

    /** The first reason a provider gives, or null when all are ready. */
    fun checkReadiness(project: Project, file: VirtualFile?): Readiness? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.checkReadiness(project, file) }
  }
}

/*
 * Decides whether a file is ready for the file critic to analyze. A given file must first lie in
 * module source content, and then the Gradle sync state decides. Null means there is no blocking
 * reason or that the file is outside source content. Otherwise a Readiness carries a user-facing
 * reason and a severity.
 */
package com.android.studio.ml.agents.tools

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.containsFile
import com.android.tools.idea.projectsystem.getSourceProviders
import com.google.aiplugin.agents.tools.analyze.FileCriticReadinessProvider
import com.google.aiplugin.agents.tools.analyze.FileCriticReadinessProvider.Readiness
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

/** Implementation of [FileCriticReadinessProvider] for Android projects. */
class AndroidFileCriticReadinessProvider : FileCriticReadinessProvider {
  override fun checkReadiness(project: Project, file: VirtualFile?): Readiness? {
    if (file != null) {
      // Module and facet lookups read the project model, so they run under a blocking read action,
      // and a file with no module counts as non-source.
      val isSourceFile = runReadActionBlocking {
        val module = ModuleUtilCore.findModuleForFile(file, project) ?: return@runReadActionBlocking false

        val androidFacet = AndroidFacet.getInstance(module)

        // A null facet or any exception from the source providers counts as false, so the result
        // then rests on ProjectFileIndex alone.
        val isSourceRootViaSourceProviders =
          runCatching { androidFacet?.getSourceProviders()?.sources?.containsFile(file) }
            .getOrDefault(false) == true

        isSourceRootViaSourceProviders ||
          ProjectFileIndex.getInstance(project).isInSourceContent(file)
      }

      // Non-source files stop here with null and skip the sync checks, while a null file goes
      // straight to them.
      if (!isSourceFile) return null
    }

    val syncManager = ProjectSystemUtil.getSyncManager(project)
    // An ongoing sync is TRANSIENT, meaning waiting is enough.
    if (syncManager.isSyncInProgress) {
      return Readiness(
        reasonCannotAnalyze = "Gradle sync is currently in progress. Please wait for the sync to complete.",
        severity = FileCriticReadinessProvider.Severity.TRANSIENT,
      )
    }

    val syncResult = syncManager.getLastSyncResult()
    // Any unsuccessful result other than the three named ones gets the generic message. All are
    // ACTION_REQUIRED because the user must run sync again.
    if (!syncResult.isSuccessful) {
      val statusMessage =
        when (syncResult) {
          ProjectSystemSyncManager.SyncResult.FAILURE -> "The last Gradle sync failed."
          ProjectSystemSyncManager.SyncResult.CANCELLED -> "The last Gradle sync was cancelled."
          ProjectSystemSyncManager.SyncResult.SKIPPED_DUE_TO_AUTO_SYNC_DISABLED ->
            "Gradle sync was skipped because auto-sync is disabled."
          else -> "The project model is not ready because Gradle sync has not been run or completed successfully."
        }
      return Readiness(
        reasonCannotAnalyze = "$statusMessage Please run Gradle sync before analyzing the file.",
        severity = FileCriticReadinessProvider.Severity.ACTION_REQUIRED,
      )
    }

    return null
  }
}

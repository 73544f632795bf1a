package com.android.studio.ml.modelproviders.background

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * This acts as an extension point at IDE startup to trigger the Auto-Refresh service.
 */
internal class ModelProviderAutoRefreshActivity : ProjectActivity {
  /**
   * Runs once per opened project, but schedule() starts the refresh loop only on the first call,
   * so opening more projects adds no extra loops.
   */
  override suspend fun execute(project: Project) {
    // Skip in unit tests to avoid side effects
    if (ApplicationManager.getApplication().isUnitTestMode) return

    // Ensure the service is instantiated and scheduled
    ModelProviderAutoRefreshService.getInstance().schedule()
  }
}

/*
 * Runs after a project opens and asks the application-level reporter service to start if needed.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Post-project-open startup activity that bootstraps the [StudioBotConfigurationReporter]
 * service.
 */
class SmlConfigReporterActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val reporter = service<StudioBotConfigurationReporter>()
    // This runs for every opened project, and startIfNeeded decides whether to act.
    reporter.startIfNeeded()
  }
}

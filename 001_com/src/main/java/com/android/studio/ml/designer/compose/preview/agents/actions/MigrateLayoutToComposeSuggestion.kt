package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.tools.idea.gemini.GeminiPluginApiV2
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit
import org.jetbrains.annotations.VisibleForTesting

/**
 * This class is responsible for handling the user filter of the notification. It provides various
 * methods that are used to change the state of the notification.
 */
internal object MigrateLayoutToComposeSuggestion {

  private const val REMIND_AFTER_KEY = "migrate.layout.to.compose.suggestion.remind.after"
  private const val DO_NOT_ASK_FOR_PROJECT_KEY = "migrate.layout.to.compose.suggestion.do.not.ask"
  private const val DO_NOT_SHOW_AGAIN_KEY = "migrate.layout.to.compose.suggestion.do.not.show"

  /**
   * Returns whether the suggestion is allowed for the given project.
   *
   * These checks apply:
   * - Gemini is available.
   * - Suggestion is not disabled globally.
   * - Suggestion is not disabled for the project.
   * - The current time is not before the stored remind-after time.
   *
   * @param now current time in milliseconds. Useful for testing
   */
  fun isAllowed(project: Project, now: Long = System.currentTimeMillis()): Boolean {
    // Global preferences hold remind-after and do-not-show-again; only do-not-ask lives in project
    // preferences.
    val application = PropertiesComponent.getInstance()
    // All four conditions must hold; a missing remind-after value reads as 0, so it never blocks.
    return GeminiPluginApiV2.getInstance().isAvailable() &&
      !application.getBoolean(DO_NOT_SHOW_AGAIN_KEY) &&
      !PropertiesComponent.getInstance(project)
        .getBoolean(DO_NOT_ASK_FOR_PROJECT_KEY) &&
      now >= application.getLong(REMIND_AFTER_KEY, /* defaultValue= */ 0)
  }

  /**
   * This method sets the remind date to be tomorrow. This means that the notification won't show up
   * until tomorrow.
   *
   * @param now current time in milliseconds. Useful for testing
   */
  fun remindTomorrow(now: Long = System.currentTimeMillis()) {
    // Stored as a string of epoch milliseconds, e.g. now = 1000 gives 86401000; isAllowed reads it
    // back with getLong.
    PropertiesComponent.getInstance()
      .setValue(REMIND_AFTER_KEY, (now + TimeUnit.DAYS.toMillis(1)).toString())
  }

  /** This method sets the project to not ask this notification again. */
  fun doNotAskForProject(project: Project) {
    // Project-scoped, so other projects still get the suggestion.
    PropertiesComponent.getInstance(project).setValue(DO_NOT_ASK_FOR_PROJECT_KEY, true)
  }

  /** This method sets the notification to not show again */
  fun doNotShowAgain() {
    // Application-wide, so it silences the suggestion in every project.
    PropertiesComponent.getInstance().setValue(DO_NOT_SHOW_AGAIN_KEY, true)
  }

  @VisibleForTesting
  fun reset(project: Project) {
    PropertiesComponent.getInstance().unsetValue(REMIND_AFTER_KEY)
    PropertiesComponent.getInstance().unsetValue(DO_NOT_SHOW_AGAIN_KEY)
    PropertiesComponent.getInstance(project).unsetValue(DO_NOT_ASK_FOR_PROJECT_KEY)
  }
}

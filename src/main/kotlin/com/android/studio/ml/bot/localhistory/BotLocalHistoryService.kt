/*
 * Builds names for the system labels that mark points in the project's history. Each name is built
 * from the project name and the current local time in ISO local date-time form, which adds
 * fractional seconds only when they are nonzero.
 */
package com.android.studio.ml.bot.localhistory

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Labels points of the project's history that the agent's changes can be rolled back to. */
@Service(Service.Level.PROJECT)
class BotLocalHistoryService(private val project: Project) {
  /** A new system label's name, made from the time it was put. */
  fun createSystemLabel(): String = "Gemini: ${project.name} ${LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}"

  companion object {
    fun getInstance(project: Project): BotLocalHistoryService = project.service()
  }
}

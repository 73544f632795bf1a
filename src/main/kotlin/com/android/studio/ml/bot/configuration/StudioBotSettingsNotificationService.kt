/*
 * Broadcasts settings changes through one shared flow of project values, where null means every
 * project. Each collector filters the stream down to the changes that concern it.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/** Tells listeners that the AI settings changed, for one project or (with null) for all. */
@Service(Service.Level.APP)
class StudioBotSettingsNotificationService {
  /**
   * Has no replay, so a change emitted while nobody collects is lost. Up to 64 changes wait for
   * slow collectors; beyond that tryEmit fails and the change is dropped.
   */
  private val changes = MutableSharedFlow<Project?>(extraBufferCapacity = 64)

  /** Emits on each change that concerns [project]; with a null [project], on every change. */
  fun notificationsFlow(project: Project?): Flow<Unit> =
    changes.filter { project == null || it == null || it == project }.map {}

  fun notifySettingsChanged(project: Project? = null) {
    changes.tryEmit(project)
  }

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService = service()
  }
}

/*
 * An application-wide service that reports whether any models are available, so callers can check
 * availability once or observe it as it changes. Availability follows the provider's model flow as
 * a non-empty test. Context-sharing permission is delegated to the per-project settings, and the
 * exclusion service is resolved per project.
 */
package com.android.studio.ml.api

import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Service(Service.Level.APP)
class StudioBotImpl(private val coroutineScope: CoroutineScope) : StudioBot {
  /**
   * Eager sharing starts collecting in the service's scope right away. Seeding the state with the
   * current model list means isAvailable gives a real answer before the first emission; for
   * example, an empty list yields false until models arrive.
   */
  private val isAvailableFlow: StateFlow<Boolean> =
    ModelApiProvider.createModelsFlow()
      .map { it.isNotEmpty() }
      .stateIn(coroutineScope, SharingStarted.Eagerly, ModelApiProvider.getModels().isNotEmpty())

  override fun isAvailableFlow(): StateFlow<Boolean> = isAvailableFlow

  override fun isAvailable(): Boolean = isAvailableFlow().value

  override fun isContextAllowed(project: Project): Boolean {
    return ContextSharingSettingsProvider.isContextSharingAllowed(project)
  }

  override fun aiExcludeService(project: Project): AiExcludeServiceImpl {
    return project.service<AiExcludeServiceImpl>()
  }
}

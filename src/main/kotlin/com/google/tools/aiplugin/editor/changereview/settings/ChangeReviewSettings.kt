/*
 * Application-wide review settings, plus the model choice built on them. ChangeReviewSettings
 * keeps a persisted BaseState and mirrors each field into a StateFlow. publish rewrites every flow
 * from the state after loadState and after each update, so changes must go through update to reach
 * observers. ChangeReviewModelSelector reads the stored model id and falls back first to the
 * chat's model, then to any model. It warns the user when no model exists.
 */
package com.google.tools.aiplugin.editor.changereview.settings

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileResolver
import com.google.studiobot.agentsdk.models.DirectModelProfile
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The change review's settings, kept application-wide in change_review.xml. */
@com.intellij.openapi.components.State(name = "ChangeReviewSettings", storages = [Storage("change_review.xml")])
class ChangeReviewSettings : SimplePersistentStateComponent<ChangeReviewSettings.State>(State()) {
  class State : BaseState() {
    var customInstructions: String? by string()
    var customInstructionsEnabled: Boolean by property(false)
    /** The review's model ("providerClass/id"); none: the chat's. */
    var modelId: String? by string()
    var showReviewedChunksInNav: Boolean by property(true)
    /**
     * Stored as an Importance name; publish shows how it is read.
     */
    var autoCollapseDiffChunksThreshold: String? by string()
  }

  private val _customInstructions = MutableStateFlow("")
  val customInstructions: StateFlow<String> = _customInstructions.asStateFlow()
  private val _customInstructionsEnabled = MutableStateFlow(false)
  val customInstructionsEnabled: StateFlow<Boolean> = _customInstructionsEnabled.asStateFlow()
  private val _modelId = MutableStateFlow<String?>(null)
  val modelId: StateFlow<String?> = _modelId.asStateFlow()
  private val _showReviewedChunksInNav = MutableStateFlow(true)
  val showReviewedChunksInNav: StateFlow<Boolean> = _showReviewedChunksInNav.asStateFlow()
  private val _autoCollapseDiffChunksThreshold = MutableStateFlow(Importance.MODERATE)
  /** Diff chunks of a lower importance than this start collapsed. */
  val autoCollapseDiffChunksThreshold: StateFlow<Importance> = _autoCollapseDiffChunksThreshold.asStateFlow()

  /**
   * The platform calls this with the loaded state. super stores it, and then the flows follow.
   */
  override fun loadState(state: State) {
    super.loadState(state)
    publish()
  }

  fun update(change: State.() -> Unit) {
    // Edits the persisted state in place; the flows change only in publish.
    state.change()
    publish()
  }

  private fun publish() {
    _customInstructions.value = state.customInstructions.orEmpty()
    _customInstructionsEnabled.value = state.customInstructionsEnabled
    _modelId.value = state.modelId
    _showReviewedChunksInNav.value = state.showReviewedChunksInNav
    // Unknown or null names fall back to MODERATE, the lowest entry, so by default no chunk is
    // below the threshold.
    _autoCollapseDiffChunksThreshold.value = Importance.entries.firstOrNull { it.name == state.autoCollapseDiffChunksThreshold } ?: Importance.MODERATE
  }

  companion object {
    fun getInstance(): ChangeReviewSettings = ApplicationManager.getApplication().service()
  }
}

/** Picks the review's model: the given one, else the one of the settings, else the chat's; with none, a notification says so. */
class ChangeReviewModelSelector(private val project: Project) {
  fun getModelWithNotification(modelId: ModelId? = null): ModelApi? {
    // An explicit modelId overrides the settings even when findModel cannot find it; in that case
    // the chat's model is used, not the one from the settings. A stored id that fails to parse
    // counts as none.
    val model =
      (modelId ?: ChangeReviewSettings.getInstance().modelId.value?.let(ModelId::parseOrNull))?.let { ModelApiProvider.findModel(it) }
        ?: (ModelProfileResolver.getInstance()?.getProfile(ModelSlot.Chat) as? DirectModelProfile)?.modelApi
        ?: ModelApiProvider.getModels().firstOrNull()
    // The model is null only when there is neither a chat profile model nor any listed model. The
    // caller still gets null after the warning.
    if (model == null) {
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
        .createNotification(ChangeReviewBundle.message("change.review.no.model.title"), ChangeReviewBundle.message("change.review.no.model.text"), NotificationType.WARNING)
        .notify(project)
    }
    return model
  }

  companion object {
    const val NOTIFICATION_GROUP = "Change Review"

    fun getInstance(project: Project): ChangeReviewModelSelector = project.service()
  }
}

/*
 * Derives the state of the Create with AI right panel and acts on its events. It combines the
 * onboarding session, whether any model provider currently lists models, the model picker's state
 * and the banner flag. The panel is Ready only while some provider has models; otherwise the
 * session decides the not-ready page. Events change uiModel or the banner flag, or are forwarded
 * to the picker controller.
 */
package com.android.studio.ml.npa.entry

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The "Create with AI" entry's right panel: ready once a provider offers models, else a sign-in or onboarding page from the
 * user's session; handles the panel's events on [uiModel].
 */
class AiProjectEntryController(
  private val scope: CoroutineScope,
  private val uiModel: AiProjectEntryModel,
  private val authenticator: Authenticator = Authenticator.current(),
  private val onboardingController: StudioModelsOnboardingController = StudioModelsOnboardingController.getInstance(),
  private val providers: List<ModelApiProvider> = ModelApiProvider.EP_NAME.extensionList,
) {
  /**
   * Gets ModelSetManager through a lambda and uses the same providers as the availability check.
   */
  private val modelPickerController = ModelPickerController(scope, { ModelSetManager.getInstance() }, providers = providers)
  /**
   * Kept only in this controller, so a dismissal lasts as long as the controller does.
   */
  private val privacyBannerDismissed = MutableStateFlow(false)

  /**
   * With no providers a constant not-available state is used so panelState still gets a value;
   * otherwise the per-provider states are combined and rechecked on every change.
   */
  private val availableProviders =
    if (providers.isEmpty()) flowOf(AvailableProvidersState(false, false))
    else combine(providers.map { it.state }) { states ->
      val available = providers.filterIndexed { i, _ -> states[i].models.isNotEmpty() }
      // AI Studio mode needs every provider with models to have aistudio in its id: aistudio plus
      // one other provider gives false, and no provider with models gives false.
      AvailableProvidersState(available.isNotEmpty(), available.isNotEmpty() && available.all { it.id.contains("aistudio", ignoreCase = true) })
    }

  /**
   * Stays Loading until all four sources have emitted, and is collected eagerly in scope.
   */
  val panelState: StateFlow<AiRightPanelState> =
    combine(onboardingController.sessionState, availableProviders, modelPickerController.uiState, privacyBannerDismissed) { session, available, picker, dismissed ->
      if (!available.hasAvailableModels) session.toNotReadyState()
      else {
        val userInfo = (session as? GeminiUserSessionState.Complete)?.userInfo
        // The banner shows only for a completed session with user info that was not dismissed, in
        // its enterprise form for enterprise users.
        AiRightPanelState.Ready(uiModel, available.isModelProviderAiStudio, picker, PrivacyBannerContext(userInfo != null && !dismissed, userInfo is GeminiUserInfo.Enterprise))
      }
    }.stateIn(scope, SharingStarted.Eagerly, AiRightPanelState.Loading)

  init {
    modelPickerController.modelPickerEffect(scope)
    // Copies each picker selection into uiModel.
    scope.launch { modelPickerController.selectedModel.collect { uiModel.selectedModel = it } }
  }

  fun handleEvent(event: AiRightPanelEvent) {
    when (event) {
      AiRightPanelEvent.SignIn -> scope.launch {
        authenticator.logIn()
        // Onboarding completes only when the login left the user authorized; otherwise nothing
        // else happens.
        if (authenticator.isAuthorized()) onboardingController.completeConsumerOnboarding()
      }
      AiRightPanelEvent.AttachImage -> {
        val descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor().withExtensionFilter("Image files", *SupportedImageTypes.extensions.toTypedArray())
        // Files over the attachment size limit are reported by name and left out; the rest are
        // attached, so choosing nothing attaches nothing.
        val (tooLarge, images) = FileChooser.chooseFiles(descriptor, null, null).partition { it.isTooLargeForAttachment() }
        if (tooLarge.isNotEmpty()) showAttachmentTooLargeError(null, tooLarge.map { it.name })
        uiModel.imageAttachments.addAll(images.map { ImageFileAttachment(File(it.path), it.path) })
      }
      is AiRightPanelEvent.RemoveImage -> uiModel.imageAttachments.removeAll { it.id == event.id }
      AiRightPanelEvent.CloseTip -> uiModel.tipDismissed()
      AiRightPanelEvent.PrivacyBannerDismissed -> privacyBannerDismissed.value = true
      is AiRightPanelEvent.OpenUrl -> BrowserUtil.browse(event.url)
      is AiRightPanelEvent.ModelPicker -> modelPickerController.handleEvent(event.event)
    }
  }
}

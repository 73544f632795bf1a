package com.android.studio.ml.npa.entry

import com.google.studiobot.ui.ModelPickerUiState

sealed interface AiRightPanelState {
  /** Indicates the panel is not yet ready to be rendered. */
  sealed interface NotReady : AiRightPanelState

  data object SignedOut : NotReady

  data object OnboardingRequired : NotReady

  data object Loading : NotReady

  /** Contains the UI State used to render the Compose UI. */
  data class Ready(
    val uiModel: AiProjectEntryModel,
    val isModelProviderAiStudio: Boolean,
    val modelPickerUiState: ModelPickerUiState,
    val privacyBannerContext: PrivacyBannerContext,
  ) : AiRightPanelState
}

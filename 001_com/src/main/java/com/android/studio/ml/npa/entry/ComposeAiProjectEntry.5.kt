package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.StudioGeminiBundle
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.theme.inlineBannerStyle

@Composable
private fun NewProjectWizardWithGemini(
  state: AiRightPanelState.Ready,
  coroutineScope: CoroutineScope,
  onEvent: (AiRightPanelEvent) -> Unit,
) {
  val uiModel = state.uiModel
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Title(modifier = Modifier.padding(bottom = 24.dp))
    InputArea(
      modifier = Modifier.padding(bottom = 16.dp),
      model = uiModel,
      modelPickerUiState = state.modelPickerUiState,
      coroutineScope = coroutineScope,
      onEvent = onEvent,
    )
    if (state.privacyBannerContext.shouldShow) {
      // Enterprise and consumer users get different privacy text; both are read from the bundle on
      // each recomposition.
      val bannerText =
        if (state.privacyBannerContext.isEnterprise) {
          StudioGeminiBundle.message(
            "studio.gemini.npa.onboarding.privacy.banner.enterprise.text"
          )
        } else {
          StudioGeminiBundle.message(
            "studio.gemini.npa.onboarding.privacy.banner.consumer.text"
          )
        }
      PrivacyBanner(
        markdown = bannerText,
        onEvent = onEvent,
        modifier = Modifier.width(450.dp).padding(bottom = 16.dp),
      )
    }
    // Clicking a prompt goes straight to the shared UI model and does not pass through onEvent.
    PromptButtons(modifier = Modifier.padding(bottom = 16.dp)) { promptData ->
      handlePromptClicked(uiModel = uiModel, promptData = promptData)
    }
    // The tip banner is shown only when the privacy banner is not, and never when the model
    // provider is AI Studio, so at most one of the two banners sits below the prompt buttons.
    if (uiModel.isShowingTip && !state.isModelProviderAiStudio && !state.privacyBannerContext.shouldShow) {
      TipsAndTricksBanner(onCloseTip = { onEvent(AiRightPanelEvent.CloseTip) })
    }
  }
}

@Composable
private fun PrivacyBanner(
  markdown: String,
  onEvent: (AiRightPanelEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  InlineInformationBanner(
    modifier = modifier.testTag("chat.onboarding.privacyBanner.root"),
    actionIcons = { handlePrivacyBannerAction(onEvent = onEvent, scope = this) },
    style = JewelTheme.inlineBannerStyle.information,
  ) {
    privacyBannerContent(markdown = markdown, onEvent = onEvent)
  }
}

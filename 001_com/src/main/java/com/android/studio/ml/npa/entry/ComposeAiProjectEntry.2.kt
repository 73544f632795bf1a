package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.ui.component.CircularProgressIndicator

@Composable
fun AiRightPanel(
  state: AiRightPanelState,
  isOnboardingEnabled: Boolean,
  onEvent: (AiRightPanelEvent) -> Unit,
  coroutineScope: CoroutineScope,
) {
  // The branches cover only Ready and NotReady, so any other subtype of AiRightPanelState would
  // need a branch here.
  when (state) {
    is AiRightPanelState.Ready -> {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Only the ready state gets the wizard and the coroutine scope.
        NewProjectWizardWithGemini(state, coroutineScope, onEvent)
      }
    }
    is AiRightPanelState.NotReady ->
      NpaNotReadyPanel(
        state = state,
        isOnboardingEnabled = isOnboardingEnabled,
        onEvent = onEvent,
      )
  }
}

@Composable
fun NpaNotReadyPanel(
  state: AiRightPanelState.NotReady,
  isOnboardingEnabled: Boolean,
  onEvent: (AiRightPanelEvent) -> Unit,
) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // Loading is checked first, so it shows the spinner whether or not onboarding is enabled.
    when {
      state is AiRightPanelState.Loading -> {
        // The test tag lets UI tests find the loading state.
        CircularProgressIndicator(Modifier.testTag("NpaLoadingPage"))
      }
      // With onboarding disabled, OnboardingRequired and SignedOut both skip these branches and
      // land on the legacy LoginPage.
      isOnboardingEnabled && state is AiRightPanelState.OnboardingRequired -> {
        OnboardingRequiredPage(onEvent = onEvent)
      }
      isOnboardingEnabled && state is AiRightPanelState.SignedOut -> {
        LoginPageV2(onEvent = onEvent)
      }
      // Without onboarding, every other not-ready state falls back to the legacy login page
      else -> LoginPage()
    }
  }
}

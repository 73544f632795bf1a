package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun ImportProjectEntry.LogInAndCompleteOnboarding() {
  // Keyed on Unit, so this runs once per entry into composition, not on recomposition.
  LaunchedEffect(Unit) {
    authenticator.logIn()
    // Onboarding is only completed if login actually left the user authorized.
    if (authenticator.isAuthorized()) {
      onboardingController.completeConsumerOnboarding()
    }
  }
}

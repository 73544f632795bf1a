/*
 * Logs in, then completes consumer onboarding only if authorization succeeded.
 */
package com.android.studio.ml.npa.entry

internal suspend fun ImportProjectEntry.logInAndCompleteOnboarding() {
    authenticator.logIn()
    if (authenticator.isAuthorized()) {
      onboardingController.completeConsumerOnboarding()
    }
}

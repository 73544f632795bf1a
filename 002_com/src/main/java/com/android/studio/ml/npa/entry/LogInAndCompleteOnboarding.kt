/*
 * Logs in, then completes consumer onboarding only if the authenticator reports authorization
 * afterwards.
 */
package com.android.studio.ml.npa.entry

internal suspend fun ImportProjectEntry.logInAndCompleteOnboarding() {
    authenticator.logIn()
    if (authenticator.isAuthorized()) {
        onboardingController.completeConsumerOnboarding()
    }
}

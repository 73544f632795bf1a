/*
 * Models the states that StudioModelsOnboardingController publishes: Resolving while sign-in or
 * the tier is being worked out, Incomplete with a reason, and Complete carrying the user's tier
 * info.
 */
package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.GeminiUserInfo

/** Where the IDE's user stands: being resolved, not ready yet (and why), or signed in and onboarded. */
sealed interface GeminiUserSessionState {
  data object Resolving : GeminiUserSessionState

  data class Incomplete(val reason: IncompleteReason) : GeminiUserSessionState

  data class Complete(val userInfo: GeminiUserInfo) : GeminiUserSessionState

  sealed interface IncompleteReason {
    /** Nobody is signed in. */
    data object Unauthorized : IncompleteReason

    /** The account's tier is not known yet, or its user has not finished onboarding for it. */
    data object OnboardingIncomplete : IncompleteReason
  }
}

package com.android.studio.ml.bot.configuration

import com.android.studio.ml.GeminiUserInfo

/**
 * Settings related to onboarding experience.
 *
 * @param onboardingVersions Map of onboarding version by user type.
 * @param privacyBannerVersions Map of privacy banner version by user type.
 */
data class OnboardingSettings(
  val onboardingVersions: Map<String, Int> = mapOf(),
  val privacyBannerVersions: Map<String, Int> = mapOf(),
) {
  /**
   * Check if the user has completed the onboarding.
   *
   * @param userType The user type to check the onboarding version for.
   * @return True if the onboarding version is at least 1.
   */
  fun isOnboardingCompleted(userType: GeminiUserInfo.UserType): Boolean {
    // A user type with no entry counts as version 0, meaning not completed.
    val onboardingVersion = onboardingVersions[userType.key] ?: 0
    // Any version from 1 upward counts as completed, so later version bumps still pass.
    return onboardingVersion >= 1
  }

  /**
   * Check if the user has dismissed the privacy banner.
   *
   * @param userType The user type to check the privacy banner version for.
   * @return True if the privacy banner version is at least 1.
   */
  fun isPrivacyBannerDismissed(userType: GeminiUserInfo.UserType): Boolean {
    // A missing entry counts as 0, so the banner still shows.
    val privacyBannerVersion = privacyBannerVersions[userType.key] ?: 0
    return privacyBannerVersion >= 1
  }
}

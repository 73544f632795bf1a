/*
 * Declares the per-account settings record and the store that keys it by email and exposes it as a
 * StateFlow. Setters come in pairs, with and without a user type. A separate contract holds the
 * flag for editor diffs of the agent's changes.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.GeminiUserInfo
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

/** One account's settings: its onboarding per user type, its chosen licence, the legacy versions. */
data class UserSettings(
  val onboarding: OnboardingSettings = OnboardingSettings(),
  val licenseDetails: LicenseDetails? = null,
  val onboardedVersion: Int = 0,
  val privacyBannerVersion: Int = 0,
) {
  /**
   * Derived from the legacy version number: any version of 1 or higher counts as completed, so the
   * default 0 means not completed.
   */
  val isOnboardingCompleted: Boolean
    get() = onboardedVersion >= 1
}

/** The settings of each account that signs in, by email. */
interface StudioBotUserSettings {
  fun getSettingsFlow(email: String): StateFlow<UserSettings>

  fun setIsOnboardingCompleted(email: String, userType: GeminiUserInfo.UserType, completed: Boolean)

  fun setIsOnboardingCompleted(email: String, completed: Boolean)

  fun setIsPrivacyBannerDismissed(email: String, userType: GeminiUserInfo.UserType, dismissed: Boolean)

  fun setIsPrivacyBannerDismissed(email: String, dismissed: Boolean)

  fun isOnboardingCompleted(email: String, userType: GeminiUserInfo.UserType): Boolean

  fun isOnboardingCompleted(email: String): Boolean

  fun setSelectedLicense(email: String, licenseDetails: LicenseDetails?)

  companion object {
    fun getInstance(): StudioBotUserSettings = service()
  }
}

/** Whether the agent's changes are shown as diffs in the editor. */
interface ChangesDrawerSettings {
  val enableEditorDiffs: StateFlow<Boolean>

  fun setEnableEditorDiffs(enabled: Boolean)
}

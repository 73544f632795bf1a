package com.android.studio.ml

/**
 * Holds flags for the SML login page provider.
 */
object LoginPageProviderFlags {

  /**
   * Whether the login page is separated from the onboarding page. Always enabled.
   */
  @Deprecated("Use StudioBotFlags directly instead.")
  fun separateLoginFromOnboarding(): Boolean {
    // Fixed to true, so any branch for a disabled flag is never taken.
    return true
  }
}

package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo

/**
 * Every login outcome maps to exactly one of these states, so a `when` over a UserInfoState stays
 * exhaustive. ResolvedLicense does not implement this interface; it only appears as an entry in
 * EnterpriseOnboardingPending.licenses. The pending and undecided states carry the Authorized auth
 * state so later onboarding steps can continue without authenticating again.
 */
sealed interface UserInfoState {

  /**
   * Represents a resolved license associated with a Cloud project.
   *
   * @param userTier The tier of the user.
   * @param tierDisplayName A human-readable name for the tier.
   * @param projectId The Cloud project ID associated with the license.
   * @param location The cloud location.
   * @param upgradePath The upgrade path for the license.
   */
  data class ResolvedLicense(
    val userTier: String,
    val tierDisplayName: String,
    val projectId: String,
    val location: String,
    val upgradePath: String,
  )

  /** The user's information has been successfully resolved. */
  data class Resolved(val userInfo: GeminiUserInfo) : UserInfoState

  /** An error occurred during authentication or user info resolution. */
  data class ErrorState(val errorMessage: String? = null, val cause: Throwable? = null) : UserInfoState

  /** The account is a Dasher account whose tier has not been decided yet. */
  data class UndecidedDasher(val authState: Authenticator.AuthState.Authorized, val tierId: String?) : UserInfoState

  /** The user is about to enter the business onboarding steps. */
  data class BusinessOnboardingPending(val authState: Authenticator.AuthState.Authorized, val tierId: String?, val projectValidationError: String? = null) : UserInfoState

  /** The user is about to enter the enterprise onboarding steps. */
  data class EnterpriseOnboardingPending(val authState: Authenticator.AuthState.Authorized, val licenses: List<ResolvedLicense>) : UserInfoState
}

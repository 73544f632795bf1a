package com.android.studio.ml.onboarding.common

import com.android.studio.ml.Authenticator
import com.android.studio.ml.onboarding.common.login.UserInfoState
import com.google.cloud.businessaicode.License

/** [GiasUserTypeFetcher] interface is used to fetch GIAS user type and tier info */
interface GiasUserTypeFetcher {
  /**
   * Classifies the authorized account into one Result case; projectId defaults to null so callers
   * without a selected project can still call it.
   */
  suspend fun fetchUserType(
    authState: Authenticator.AuthState.Authorized,
    projectId: String? = null,
  ): Result

  /**
   * Each of these returns a UserInfoState for a single edition instead of classifying the account.
   */
  suspend fun fetchConsumerUser(authState: Authenticator.AuthState.Authorized): UserInfoState

  /**
   * projectId is optional here as well; a null value means no project was chosen for the Business
   * check.
   */
  suspend fun fetchBusinessUser(
    authState: Authenticator.AuthState.Authorized,
    projectId: String? = null,
  ): UserInfoState

  suspend fun fetchEnterpriseUser(authState: Authenticator.AuthState.Authorized): UserInfoState

  /** Sealed class representing possible outcomes from fetching GIAS user type. */
  sealed class Result {
    /** Data class to hold information about the Consumer User's tier. */
    data class Consumer(val tierDetails: TierDetails, val isPaidTier: Boolean = false) : Result()

    /** Data class to hold information about the Business User's tier. */
    data class Business(val tierDetails: TierDetails) : Result()

    /** Data class to hold information about the Enterprise User's tier and license details. */
    data class Enterprise(
      val tierDetails: TierDetails,
      val licenseId: String,
      val region: String,
    ) : Result()

    /**
     * Data class representing an Enterprise user whose onboarding to IDE subscription is pending.
     */
    data class EnterpriseOnboardingPending(val licenses: List<License>) : Result()

    /**
     * Data class representing a Business user whose onboarding to IDE subscription is pending,
     * optionally with the reason the selected project failed validation.
     */
    data class BusinessOnboardingPending(
      val projectValidationError: String? = null,
      val tierId: String?,
    ) : Result()

    /**
     * Data class representing scenario where the user is linked to an Enterprise account but can
     * choose Business edition instead.
     */
    data class DasherUserChoice(val enterpriseTierId: String?) : Result()

    /**
     * Used when the account matches none of the other cases, so callers must handle it rather than
     * assume a tier.
     */
    data object Unknown : Result()
  }

  /** Data class to hold tier details of a user. */
  data class TierDetails(
    val tierId: String? = null,
    val tierName: String? = null,
    val upgradePath: String? = null,
  )
}

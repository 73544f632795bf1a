/*
 * Models the signed-in Gemini user as one of three sealed cases, each wrapping the Authorized
 * state plus optional tier and upgrade details. userType comes from an exhaustive when over the
 * case, so a new case must extend that mapping. Companion extensions on a nullable receiver
 * classify a possibly absent user without a null check.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState.Authorized

sealed interface GeminiUserInfo {
  val authorizedUser: Authorized
  val tierId: String?
  val tierName: String?
  val upgradePath: String?
  val userType: UserType
    get() =
      when (this) {
        is Consumer -> UserType.CONSUMER
        is Business -> UserType.BUSINESS
        is Enterprise -> UserType.ENTERPRISE
      }

  enum class UserType(val key: String) {
    CONSUMER("Consumer"),
    BUSINESS("Business"),
    ENTERPRISE("Enterprise"),
  }

  /**
   * isPaidTier defaults to false, so a Consumer built without it counts as free tier.
   */
  data class Consumer(
    override val authorizedUser: Authorized,
    override val tierId: String? = null,
    override val tierName: String? = null,
    override val upgradePath: String? = null,
    val isPaidTier: Boolean = false,
  ) : GeminiUserInfo

  data class Business(
    override val authorizedUser: Authorized,
    override val tierId: String? = null,
    override val tierName: String? = null,
    override val upgradePath: String? = null,
  ) : GeminiUserInfo

  data class Enterprise(
    override val authorizedUser: Authorized,
    override val tierId: String? = null,
    override val tierName: String? = null,
    override val upgradePath: String? = null,
    val licenseId: String? = null,
    val region: String? = null,
  ) : GeminiUserInfo

  companion object {
    /**
     * A null receiver fails the is check, so every helper here returns false for null.
     */
    fun GeminiUserInfo?.isConsumer(): Boolean {
      return (this) is Consumer
    }

    fun GeminiUserInfo?.isBusiness(): Boolean {
      return (this) is Business
    }

    fun GeminiUserInfo?.isEnterprise(): Boolean {
      return (this) is Enterprise
    }

    fun GeminiUserInfo?.isBusinessOrEnterprise(): Boolean {
      return isEnterprise() || isBusiness()
    }

    /**
     * Only Consumer has a paid flag, so Business, Enterprise and null are never free tier.
     */
    fun GeminiUserInfo?.isFreeTier(): Boolean {
      return (this) is Consumer && !isPaidTier
    }
  }
}

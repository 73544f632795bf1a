package com.android.studio.ml.bot.configuration

/**
 * Represents the license details for a user.
 */
data class LicenseDetails(
  val licenseId: String = "",
  val tierId: String = "",
  val tierDisplayName: String = "",
  val upgradePath: String = "",
  val region: String = "",
)

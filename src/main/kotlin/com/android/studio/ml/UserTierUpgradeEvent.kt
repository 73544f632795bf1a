package com.android.studio.ml

/** A user's move to a higher tier, and the place it started from. */
class UserTierUpgradeEvent {
  enum class UpgradeFlow {
    UNKNOWN_UPGRADE_FLOW,
  }
}

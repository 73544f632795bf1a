package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.deprecation.DeprecationPolicy

/** State for the deprecation banner. */
sealed interface DeprecationBannerState {
  /**
   * Any shown variant must supply the policy the banner displays.
   */
  sealed interface Shown : DeprecationBannerState {
    val deprecationPolicy: DeprecationPolicy

    /** Always shows the deprecation banner. */
    class Always(override val deprecationPolicy: DeprecationPolicy) : Shown
  }

  /**
   * The banner is hidden and carries no policy.
   */
  object None : DeprecationBannerState
}

package com.android.studio.ml

import com.android.tools.idea.studiobot.ads.GeminiFeature

/**
 * [GeminiAdvertiserEvent] holds information about a shown advertisers dialog
 *
 * @param geminiFeature the [GeminiFeature] that the advertiser was associated with.
 * @param dialogAction the action the user took in the dialog.
 */
data class GeminiAdvertiserEvent(val geminiFeature: GeminiFeature, val dialogAction: AdvertiserAction) {
  /**
   * SHOW records that the dialog was displayed; ACCEPTED and REJECTED record the user's response
   * to it.
   */
  enum class AdvertiserAction {
    SHOW,
    ACCEPTED,
    REJECTED
  }
}

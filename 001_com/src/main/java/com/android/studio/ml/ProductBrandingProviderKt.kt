/*
 * Builds the default markdown for the empty chat state, picking an enterprise or consumer message
 * by the user's tier and filling it with provider links.
 */
@file:JvmName("ProductBrandingProviderKt")

package com.android.studio.ml

import com.android.studio.ml.GeminiUserInfo.Companion.isBusinessOrEnterprise
import com.android.studio.ml.util.TierUpgradeUrlUtils

fun buildGenericEmptyStateMessage(userInfo: GeminiUserInfo?): EmptyStateMessage {
  // The consumer message gets a Google One upgrade link ahead of the same four provider links that
  // the enterprise message gets.
  val markdown =
    if (userInfo.isBusinessOrEnterprise()) {
      SmlBundle.message(
        "sml.studiobot.timeline.emptyState.agentMode.accessAi.enterprise.markdown",
        "provider://anthropic",
        "provider://openai",
        "provider://aistudio",
        "provider://local",
      )
    }
    else {
      // The email passed in is null when userInfo, its authorized user or its profile info is
      // missing.
      SmlBundle.message(
        "sml.studiobot.timeline.emptyState.agentMode.accessAi.consumer.markdown",
        TierUpgradeUrlUtils.createGoogleOneUrl(SmlBundle.message("sml.studiobot.google.one.plans.link"), userInfo?.authorizedUser?.profileInfo?.email, UserTierUpgradeEvent.UpgradeFlow.UNKNOWN_UPGRADE_FLOW),
        "provider://anthropic",
        "provider://openai",
        "provider://aistudio",
        "provider://local",
      )
    }
  return EmptyStateMessage(markdown, EmptyStateMessage.Companion::handleUrlClick)
}

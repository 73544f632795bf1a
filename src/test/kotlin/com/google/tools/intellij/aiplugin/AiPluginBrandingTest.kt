/*
 * Steps UserTierService through several states and checks after each one whether
 * AiPluginProductBrandingProvider offers an announcement card. There is no card before any state
 * is set, and none for the standard tier without a release channel. There is one for the standard
 * tier on the experimental channel and one for the pro tier on stable.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ModelTestHost
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.tier.UserTierService.ReleaseChannel
import com.google.tools.intellij.aiplugin.tier.UserTierService.State
import com.google.tools.intellij.aiplugin.tier.UserTierService.UserTier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AiPluginBrandingTest {
  @Test
  fun `the announcement shows once the tier is known, to the standard tier only on the experimental channel, until dismissed`() =
    ModelTestHost().use {
      val branding = AiPluginProductBrandingProvider()
      val tiers = UserTierService.getInstance()
      assertNull(branding.announcementCardInformation)
      tiers.update(State.Ready(UserTier("standard-tier", "Standard"), null))
      assertNull(branding.announcementCardInformation)
      tiers.update(State.Ready(UserTier("standard-tier", "Standard"), ReleaseChannel("Experimental", "EXPERIMENTAL")))
      assertEquals("A new model generation is here", branding.announcementCardInformation?.title)
      tiers.update(State.Ready(UserTier("pro-tier", "Pro"), ReleaseChannel("Stable", "STABLE")))
      val card = branding.announcementCardInformation!!
      // Dismissing hides the card even though the tier state stays the same.
      card.onDismiss()
      assertNull(branding.announcementCardInformation)
    }
}

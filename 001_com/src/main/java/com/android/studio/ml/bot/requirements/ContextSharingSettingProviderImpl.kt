/*
 * Decides whether sharing project context needs the user's approval. It combines the stored
 * sharing mode with the signed-in user's account type. Callers record consent by switching the
 * mode to AlwaysShare and logging a configuration event.
 */
package com.android.studio.ml.bot.requirements

import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.controller.ContextSharingSettingProvider
import com.intellij.openapi.diagnostic.Logger

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Implementation of [ContextSharingSettingProvider] that decides from the context sharing mode and
 * the user's account type whether sharing context needs approval.
 */
class ContextSharingSettingProviderImpl(
  private val settingsProvider: () -> StudioBotAppSettings = {
    StudioBotAppSettings.getInstance()
  },
  userInfoProvider: () -> GeminiUserInfoProvider = {
    GeminiUserInfoProvider.current()
  },
  private val metricsReporter: () -> MetricsReporter = { MetricsReporter.getInstance() }
) : ContextSharingSettingProvider {

  private val logger = Logger.getInstance(ContextSharingSettingProviderImpl::class.java)
  // Recomputes whenever either source flow emits. Business or enterprise accounts never need
  // approval. Other accounts need it only in NeverShare or AskPerProject mode, so a consumer user
  // with AskPerProject yields true.
  override val requiresApproval: Flow<Boolean> =
    combine(settingsProvider().getContextSharingMode(), userInfoProvider().userInfo) { mode, userInfo ->

      val result = !with(GeminiUserInfo) { userInfo.isBusinessOrEnterprise() } &&
        (mode == ContextSharingMode.NeverShare || mode == ContextSharingMode.AskPerProject)
      logger.info("Computed requiresApproval: $result (mode: $mode, isEnterprise: ${with(GeminiUserInfo) { userInfo.isBusinessOrEnterprise() }})")
      result
    }

  // AlwaysShare is neither of the approval modes, so once the mode flow reflects it,
  // requiresApproval computes false for every account type.
  override fun setShared() {
    logger.info("Setting context sharing to AlwaysShare")
    settingsProvider().setContextSharingMode(ContextSharingMode.AlwaysShare)
    metricsReporter().logConfigurationEvent(
      ConfigurationEvent(
        contextSharingChanged = true
      )
    )
  }
}

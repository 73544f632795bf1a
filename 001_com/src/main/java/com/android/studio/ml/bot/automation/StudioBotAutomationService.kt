package com.android.studio.ml.bot.automation

import com.android.studio.ml.bot.agents.AgentSettingsService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

/**
 * Holds the auto-approve state used when Studio Bot runs under automation.
 */
object StudioBotAutomationService {
    private val logger = Logger.getInstance(StudioBotAutomationService::class.java)

    private var autoApproveEnabled: Boolean = false

    /**
     * Stores the auto-approve setting here and in the agent settings.
     */
    fun setAutoApproveEnabled(enabled: Boolean) {
        logger.debug("Setting auto-approve enabled: $enabled")
        // The local flag is set before the settings service, so the local state changes even if
        // the service call throws.
        autoApproveEnabled = enabled
        service<AgentSettingsService>().setAutoApproveEnabled(enabled)
    }

    /**
     * Returns true only if auto-approve is enabled both here and in the agent settings.
     */
    fun isAutoApproveEnabled(): Boolean {
        // Both flags must be true; turning auto-approve on only in the agent settings, without
        // this service, leaves it reported as off.
        return autoApproveEnabled && service<AgentSettingsService>().isAutoApproveEnabled.value
    }
}

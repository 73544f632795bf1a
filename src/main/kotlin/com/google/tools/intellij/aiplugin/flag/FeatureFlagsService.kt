/*
 * Answers the plug-in's feature switches from system properties, read again on each call so
 * nothing is cached. Callers reach the single app-level instance through getInstance.
 */
package com.google.tools.intellij.aiplugin.flag

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The plug-in's feature switches in the IntelliJ IDEs: each on unless a system property
 * `aiplugin.NAME=false` turns it off; the folder context's file limit from `aiplugin.folderContextMaxIncludedFiles`.
 */
@Service(Service.Level.APP)
class FeatureFlagsService {
  /**
   * toBoolean accepts only "true" in any letter case, so a value such as "yes" or "1" turns a flag
   * off. Only an absent property leaves it on.
   */
  private fun flag(name: String): Boolean = System.getProperty("aiplugin.$name")?.toBoolean() ?: true

  /**
   * A value that is not a whole number, such as "50.5", falls back to 100 just like an absent one.
   * A negative number is returned as given.
   */
  fun folderContextMaxIncludedFiles(): Long = System.getProperty("aiplugin.folderContextMaxIncludedFiles")?.toLongOrNull() ?: 100

  fun customPromptsEnabled() = flag("customPromptsEnabled")

  fun isCustomRulesEnabled() = flag("customRulesEnabled")

  fun isMcpServerEnabled() = flag("mcpServerEnabled")

  fun structuredCodeEditsEnabled() = flag("structuredCodeEditsEnabled")

  fun isReplaceTextToolEnabled() = flag("replaceTextToolEnabled")

  fun isGCAModelPickerEnabled() = flag("gcaModelPickerEnabled")

  fun isInlineDiffEnabled() = flag("inlineDiffEnabled")

  fun isChatCheckpointEnabled() = flag("chatCheckpointEnabled")

  fun isLucindexForRagEnabled() = flag("lucindexForRagEnabled")

  fun isUserQuotaUiEnabled() = flag("userQuotaUiEnabled")

  fun isChatGemini3AnnouncementEnabled() = flag("chatGemini3AnnouncementEnabled")

  companion object {
    fun getInstance(): FeatureFlagsService = service()
  }
}

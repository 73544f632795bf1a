package com.android.studio.ml.metrics

import com.intellij.openapi.diagnostic.Logger

/** Reports how the Skills tab is used. */
object SkillsMetricsListener {
  /** Where the Skills tab was opened from. */
  enum class EntryPoint {
    UNKNOWN,
    SEARCH_EVERYWHERE,
    AGENT_MENU,
    COMPLETION_POPUP,
    SETTINGS_CONFIGURABLE,
  }

  private val LOG = Logger.getInstance(SkillsMetricsListener::class.java)

  fun onUiOpened(entryPoint: EntryPoint) {
    LOG.info("Skills UI opened from $entryPoint")
  }
}

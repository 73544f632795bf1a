/*
 * Logs a UiOpened usage event when the Skills tab opens.
 */
package com.android.studio.ml.metrics

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SkillsEvent

/** Reports how the Skills tab is used, as usage events. */
object SkillsMetricsListener {
  /** Where the Skills tab was opened from; each names the usage event's entry point of the same name. */
  enum class EntryPoint {
    UNKNOWN,
    SEARCH_EVERYWHERE,
    AGENT_MENU,
    COMPLETION_POPUP,
    SETTINGS_CONFIGURABLE,
  }

  fun onUiOpened(entryPoint: EntryPoint) {
    // The entry point is mapped to the event's enum by name, and valueOf throws if no constant has
    // that name.
    MetricsReporter.getInstance().logSkillsEvent(SkillsEvent.UiOpened(SkillsEvent.EntryPoint.valueOf(entryPoint.name)))
  }
}

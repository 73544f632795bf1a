/*
 * Logs the app's context-sharing mode as a configuration metrics event at most once per
 * application instance.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicBoolean

/** Reports the AI settings in effect (the context-sharing mode) once per IDE run. */
@Service(Service.Level.APP)
class StudioBotConfigurationReporter {
  private val started = AtomicBoolean()

  fun startIfNeeded() {
    // Flips false to true atomically, so only the first of several concurrent callers logs; every
    // later call returns without logging.
    if (!started.compareAndSet(false, true)) return
    MetricsReporter.getInstance()
      .logConfigurationEvent(ConfigurationEvent(contextSharingMode = StudioBotAppSettings.getInstance().getContextSharingMode().value))
  }
}

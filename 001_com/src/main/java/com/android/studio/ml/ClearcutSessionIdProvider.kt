package com.android.studio.ml

import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.analytics.UsageTracker

/**
 * Provides the session id of [UsageTracker].
 */
class ClearcutSessionIdProvider : SessionIdProvider {
  /**
   * The id comes from UsageTracker, so it matches the session id on the logged events.
   */
  override fun getSessionId(): String {
    return UsageTracker.getSessionId()
  }
}

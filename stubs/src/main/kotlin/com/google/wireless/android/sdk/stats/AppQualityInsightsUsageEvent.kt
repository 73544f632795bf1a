// Stand-in for the Android IDE's usage-statistics message of App Quality Insights
// (com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent): the kinds of AI actions on a crash.
package com.google.wireless.android.sdk.stats

class AppQualityInsightsUsageEvent {
  class AgentActionDetails {
    enum class ActionType {
      SHOW_MORE,
      FIX,
    }
  }
}

/*
 * Fixed default values for the AIDA backend's rate limits, candidate count, feature switches and
 * chat token limits.
 */
package com.android.studio.ml.aida

object DefaultAidaBackendFlags : AidaBackendFlags {
  /**
   * Equals 36000 completions per hour, ten per second.
   */
  override fun completionsPerHour(): Int = 10 * 3600
  override fun conversationsPerHour(): Int = 60
  override fun generationsPerHour(): Int = 3600
  override fun generationCandidateCount(): Int = 1
  override fun isFileContextForCompletionEnabled(): Boolean = false
  override fun isLastActionHistoryEnabled(): Boolean = false
  override fun chatModelInputTokenLimit() = 16 * 1024
  override fun chatModelOutputTokenLimit() = 8 * 1024
}

/*
 * Supplies the AIDA backend's hourly request limits, generation candidate count, feature switches
 * and chat token limits.
 */
package com.android.studio.ml.aida

/** The AIDA backend's limits and switches. */
interface AidaBackendFlags {
  fun completionsPerHour(): Int

  fun conversationsPerHour(): Int

  fun generationsPerHour(): Int

  /**
   * How many candidates to ask for per generation.
   */
  fun generationCandidateCount(): Int

  fun isFileContextForCompletionEnabled(): Boolean

  fun isLastActionHistoryEnabled(): Boolean

  fun chatModelInputTokenLimit(): Int

  fun chatModelOutputTokenLimit(): Int
}

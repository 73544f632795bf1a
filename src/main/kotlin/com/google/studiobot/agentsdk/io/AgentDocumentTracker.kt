/*
 * Holds, for each document path, the checksum an agent last saw of it, starting from a given map.
 */
package com.google.studiobot.agentsdk.io

import java.util.concurrent.ConcurrentHashMap

/** Tracks the documents an agent reads and changes. */
interface AgentDocumentTracker

/** Starts from the checksums of the documents as the agent last saw them, keyed by path. */
class AgentDocumentTrackerImpl(initialChecksums: Map<String, Long>) : AgentDocumentTracker {
  /**
   * A copy, so later changes to the caller's map do not reach it.
   */
  private val checksums = ConcurrentHashMap(initialChecksums)
}

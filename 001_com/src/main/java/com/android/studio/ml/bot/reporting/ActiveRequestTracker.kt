/*
 * Gathers telemetry for one streamed request as response chunks arrive. Each chunk updates the
 * latest response time and is queued, and only the first chunk sets time-to-first-chunk. A failure
 * is stored on its own and turned into a status. Atomics and a concurrent queue let callers on
 * different threads record results without locking.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiTelemetryEvent.ResponseChunk
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.collections.immutable.toImmutableList

/** Tracks time-to-first-chunk (TTFC) and latency metadata for active Gemini API requests. */
@SuppressWarnings("AndroidJdkLibsChecker")
class ActiveRequestTracker(val requestStartTimeMs: Long) {
  // Atomic holders allow the state to be updated concurrently
  var exception: Throwable?
    get() = exceptionRef.get()
    set(value) = exceptionRef.set(value)

  private val exceptionRef: AtomicReference<Throwable?> = AtomicReference(null)

  /**
   * -1 means no chunk has arrived yet, and ttfcMs shows it as null.
   */
  private val ttfcRef: AtomicLong = AtomicLong(-1)

  val ttfcMs: Long?
    get() = ttfcRef.get().takeIf { it != -1L }

  private val latestResponseTimeMs: AtomicLong = AtomicLong(-1)

  val latencyMs: Long?
    get() = latestResponseTimeMs.get().takeIf { it != -1L }?.let { it - requestStartTimeMs }

  private val _responseChunks = ConcurrentLinkedQueue<ResponseChunk>()

  val responseChunks: List<ResponseChunk>
    get() = _responseChunks.toImmutableList()

  fun recordChunkReceived(chunk: ResponseChunk) {
    latestResponseTimeMs.set(chunk.timestampMs)
    // compareAndSet succeeds only while the value is still -1, so only the first chunk's offset is
    // kept. For example, with a start of 1000 and chunks at 1250 and 1400, TTFC is 250 and latency
    // is 400.
    ttfcRef.compareAndSet(-1L, chunk.timestampMs - requestStartTimeMs)
    _responseChunks.add(chunk)
  }

  fun recordFailure(throwable: Throwable) {
    exceptionRef.set(throwable)
  }

  /**
   * With no stored exception the status is OK, and an exception that carries no status maps to
   * UNKNOWN.
   */
  val modelApiStatus: Status
    get() = exceptionRef.get()?.let { (it as? StatusRuntimeException)?.status ?: Status.UNKNOWN }
      ?: Status.OK
}

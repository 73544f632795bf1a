/*
 * Reads the backend's trace ID from a response's headers: the first value of the trace header, or
 * null when the header is absent.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.http.HttpHeaders

/** Tracking of the backend's calls. */
object TrackingEvent {
  const val TRACE_ID_HEADER = "x-cloudaicompanion-trace-id"

  /** The trace ID the backend gave a response, to find the call in its logs. */
  fun getTraceId(headers: HttpHeaders): String? = headers.getFirstHeaderStringValue(TRACE_ID_HEADER)
}

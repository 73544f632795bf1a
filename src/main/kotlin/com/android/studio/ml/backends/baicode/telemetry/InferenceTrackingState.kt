/*
 * A mutable record of one request's telemetry. Nulls mean not yet known, status starts as SUCCESS
 * and the tool-call count starts at zero until the tracking code changes them.
 */
package com.android.studio.ml.backends.baicode.telemetry

import com.google.cloud.businessaicode.ClientErrorTag
import com.google.cloud.businessaicode.Resolution
import kotlin.time.Instant

/** What is known of one model request while it runs: times, model, errors and how it resolved. */
class InferenceTrackingState(
  val inferenceRequestId: String,
  val traceId: String,
  val startTime: Instant,
) {
  var firstTokenTime: Instant? = null
  var endTime: Instant? = null
  var modelVersion: String? = null
  var httpErrorCode: Int? = null
  var clientErrorTag: ClientErrorTag? = null
  var status: Resolution.Status = Resolution.Status.SUCCESS
  var toolCallsCount: Int = 0
}

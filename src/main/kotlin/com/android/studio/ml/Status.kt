/*
 * Names how a model API call ended, using the backend's RPC status codes plus two client-only
 * ones. That ending travels in an exception or in a parsed error. The user message is the
 * backend's text, or the status name when that text is null or blank, followed by a trace line.
 * For example, "quota exceeded" with trace "abc" gives two lines: "quota exceeded" and "Trace ID:
 * abc".
 */
package com.android.studio.ml

/** How a model API call ended: the codes of the backends' RPC status. */
enum class Status {
  /**
   * These entries keep the standard gRPC order, so each ordinal equals its gRPC code; for example,
   * NOT_FOUND is 5. Reordering them breaks that.
   */
  OK,
  CANCELLED,
  UNKNOWN,
  INVALID_ARGUMENT,
  DEADLINE_EXCEEDED,
  NOT_FOUND,
  ALREADY_EXISTS,
  PERMISSION_DENIED,
  RESOURCE_EXHAUSTED,
  FAILED_PRECONDITION,
  ABORTED,
  OUT_OF_RANGE,
  UNIMPLEMENTED,
  INTERNAL,
  UNAVAILABLE,
  DATA_LOSS,
  /**
   * The last standard code, number 16; the entries after it have no gRPC number.
   */
  UNAUTHENTICATED,
  /** The client held a request back to keep under its rate limit. */
  CLIENT_SIDE_RATE_LIMIT,
  /** The model asked for a function in a form that could not be read. */
  MALFORMED_FUNCTION_CALL,
}

/** A model API call that ended with [status]. */
/** [metadata] carries what the backend adds, such as the delay before a retry. */
class StatusRuntimeException(val status: Status, message: String? = null, cause: Throwable? = null, val metadata: String? = null) :
  RuntimeException(message, cause)

/** A backend's error, with the details its RPC status carries. */
data class ParsedRpcError(
  val status: Status,
  val code: Int,
  val errorDetailedMessage: String?,
  val errorDomain: String? = null,
  val errorReason: String? = null,
  val errorMetadata: Map<String, String> = emptyMap(),
  val helpLinks: List<ModelError.HelpLink> = emptyList(),
  val traceId: String? = null,
) {
  /** The message shown to the user: the backend's text (or the status) and the trace id. */
  fun formatErrorMessage(): String =
    listOfNotNull(errorDetailedMessage?.takeIf { it.isNotBlank() } ?: status.name, traceId?.let { "Trace ID: $it" }).joinToString("\n")
}

/*
 * Describes the telemetry events of an ML code transform as one sealed interface, with one type
 * each for the request, the error or success response, and the shown, accepted or rejected
 * outcomes. Every event carries a kind, a phase and an optional session id, so consumers can
 * branch on the subtype exhaustively with when.
 */
package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Duration

sealed interface TransformEvent {

  val kind: Kind

  val phase: Phase

  /**
   * Every subtype defaults this to null, so events built without a session id still compile and
   * stay valid.
   */
  val sessionId: String?

  enum class Kind {
    DOCUMENT,
    CUSTOM,
    INTEGRATE_CODE_BLOCK,
    MULTIMODAL_COMPOSE_PREVIEW,
    GENERATE_COMPOSE_PREVIEW,
    GENERATE_SUGGESTED_FIX,
  }

  enum class Phase {
    INITIAL_TRANSFORM,
    REFINE,
    REGENERATE,
  }

  data class Request(
    val file: VirtualFile,
    val selectedLength: Int,
    val contextLength: Int,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null
  ) : TransformEvent

  enum class ErrorCause {
      EMPTY_RESPONSE,
      INVALID_FORMAT,
      BACKEND_ERROR,
      RUNTIME_EXCEPTION,
      CITATIONS_BLOCKED,
  }

  /**
   * Action and Type are independent, so any of the nine combinations can be stored.
   */
  data class CitationInfo (
      val action: Action,
      val type: Type
  ){
    enum class Action {
      CITE_INDIRECT,
      CITE_DIRECT,
      BLOCK
    }
    enum class Type {
      WEB,
      REMOTE_REPOSITORY,
      LOCAL_FILE
    }
  }

  /**
   * Metadata may be null here, while every other response and outcome requires it; statusCode also
   * defaults to null.
   */
  data class ErrorResponse(
      val cause: ErrorCause,
      val exceptionClass: Class<out Throwable>,
      override val kind: Kind,
      val metadata: SmlMetadata?,
      override val phase: Phase,
      override val sessionId: String? = null,
      val statusCode: Int? = null,
  ) : TransformEvent

  /**
   * Citations default to an empty list, so a response without citations needs no argument.
   */
  data class SuccessResponse(
      val metadata: SmlMetadata,
      val latency: Duration,
      val citations: List<CitationInfo> = emptyList(),
      override val kind: Kind,
      override val phase: Phase,
      override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformShown(
      val metadata: SmlMetadata,
      override val kind: Kind,
      override val phase: Phase,
      override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformAccepted(
      val metadata: SmlMetadata,
      override val kind: Kind,
      override val phase: Phase,
      override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformRejected(
      val metadata: SmlMetadata,
      override val kind: Kind,
      override val phase: Phase,
      override val sessionId: String? = null,
  ) : TransformEvent
}

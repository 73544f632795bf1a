package com.android.studio.ml

import com.google.studiobot.datamodel.data.MimeType
import kotlin.time.Duration

/**
 * Sealed interface representing events for Next Edit Prediction features.
 */
sealed interface NextEditPredictionEvent {
  /** Enabled status of Next Edit Prediction feature */
  data class EnabledStatus(
    val status: Status,
    val modelId: String?,
    val isNepLite: Boolean,
  ) : NextEditPredictionEvent {

    /**
     * Enumeration of possible enabled statuses.
     */
    enum class Status {
      /**
       * Default when the state cannot be determined, kept apart from DISABLED so a missing value
       * is never counted as an explicit opt-out.
       */
      UNKNOWN_STATUS,
      ENABLED,
      DISABLED,
      /**
       * Distinct from DISABLED: the feature stays configured but is temporarily not producing
       * predictions.
       */
      PAUSED,
    }
  }

  /**
   * A Next Edit Prediction session together with the events that occurred in it.
   */
  data class Session(
    val language: MimeType?,
    val modelId: String,
    val startWallTimeMs: Long,
    val forced: Boolean,
    val events: List<SessionEvent>,
    val isNepLite: Boolean,
  ) : NextEditPredictionEvent

  /** A sealed class representing the different types of events that can occur during a Next Edit Prediction session. */
  sealed class SessionEvent {
    /**
     * Every subclass carries a type, so consumers can order and filter a session's events without
     * checking the concrete subclass first.
     */
    abstract val type: SessionEventType
    /**
     * Measured from the session start rather than as wall time; the absolute moment is
     * Session.startWallTimeMs plus this duration.
     */
    abstract val relativeTime: Duration

    /**
     * Represents a lifecycle event within a Next Edit Prediction session.
     *
     * @property type The type of the lifecycle event.
     * @property relativeTime The relative time of the event within the session.
     */
    data class Lifecycle(
      override val type: SessionEventType,
      override val relativeTime: Duration,
    ) : SessionEvent()

    /**
     * SessionEvent reported for an interaction with a prediction control.
     *
     * @property controlType The kind of control the event refers to.
     * @property offset Offset in the text where the control is located.
     * @property originalLength Length of the original text, if known.
     * @property newLength Length of the new text, if known.
     */
    data class Control(
      override val type: SessionEventType,
      override val relativeTime: Duration,
      val controlType: ControlType,
      val offset: Int,
      val originalLength: Int? = null,
      val newLength: Int? = null,
    ) : SessionEvent()

    /**
     * Session Event reported when Next Edit Prediction may have failed
     *
     */
    data class Failure(
      override val type: SessionEventType,
      override val relativeTime: Duration,
      val reason: FailureReason,
    ) : SessionEvent()
  }

  /** Enum representing the possible lifecycle events within a Next Edit Prediction session. */
  enum class SessionEventType {
    /** Indicates request is sent to the model. */
    REQUEST_SENT,

    /** Indicates response successfully received from the model. */
    RESPONSE_RECEIVED,

    /** Indicates the prediction was shown to the user. This value should be reported only for the first time that the prediction is shown in an editor. */
    PREDICTION_SHOWN,

    /** Indicates the prediction was accepted by the user. */
    PREDICTION_ACCEPTED,

    /** Indicates the prediction was rejected by the user. This value should be reported only for the first time that the prediction is shown in an editor. */
    PREDICTION_REJECTED,

    /** Indicates that the prediction generation has failed. */
    PREDICTION_FAILED,

    /** Indicates the prediction was cancelled before it could be shown. This can happen if the user types while the prediction is loading. */
    SESSION_CANCELLED,

    /** Indicates the control was shown to the user. */
    CONTROL_SHOWN,

    /**
     * Indicates the control was accepted by the user.
     * Applicable for events of type [ControlType.MODIFICATION]
     */
    CONTROL_ACCEPTED,

    /**
     * Indicates the control was rejected by the user.
     * Applicable for events of type [ControlType.MODIFICATION]
     */
    CONTROL_REJECTED,

    /** Indicates the control was hidden by the user. */
    CONTROL_HIDDEN,

    /**
     * Indicates the control was disposed before being navigated to, meaning it was not displayed to the user.
     * Applicable for events of type [ControlType.NAVIGATION], previous control was disposed before navigating to the next one.
     */
    CONTROL_DISPOSED_UNSEEN,
  }

  /** Enum representing the possible reasons for a Next Edit Prediction failure. */
  enum class FailureReason {
    /** Indicates that the reason for the failure is unknown. */
    UNKNOWN_FAILURE_REASON,

    /** Indicates that no model was configured. */
    NO_MODEL,

    /** Indicates that there was no version history for the file. */
    NO_HISTORY,

    /** Indicates that the model returned error for the request. */
    MODEL_ERROR,

    /** Indicates that the model did not respond to the request within the given timeout. */
    MODEL_TIMEOUT,

    /** Indicates that the model's response couldn't be parsed. */
    PARSE_ERROR,

    /**
     * Indicates that the model's response was parsed but still can't be applied without errors.
     * Note: We apply the predicted response to get the updated file (internal model of our next edit prediction).
     * This enum value indicates that an error occurred while applying the model's prediction, which may indicate
     * that the model returned an incorrect response.
     */
    REPAIR_ERROR,

    /** Indicates that applying the model's response failed. */
    APPLY_ERROR,

    /** Indicates that the model returned empty response. */
    EMPTY_RESPONSE,

    /** Indicates that the response line diffs doesn't match the expected content line. */
    CONTENT_LINE_MISMATCH,

    /** Indicates that the expected line in the editor is not found within the prediction response. */
    EXPECTED_LINE_NOT_FOUND,

    /** Indicates that the prediction request sent to the model is outdated. */
    OUTDATED_PREDICTION,
  }

  /** Enum representing the possible UI control types for an Next Edit Prediction event. */
  enum class ControlType {
    /**
     * Represents a control element responsible for displaying multi-line synthesized suggestions
     * and facilitating user interaction to Accept / Reject the suggestion
     */
    MODIFICATION,

    /**
     * Represents a control element responsible for showing only the icon indicating the location of the next edit suggestion
     * and providing a way to navigate to this suggestion to interact with it.
     */
    NAVIGATION,
  }

  /**
   * Reported once per model request; modelId and modelType travel together so the free or paid
   * tier of the default model can be told apart from any other model.
   */
  data class RequestSent(
    val modelId: String,
    val modelType: ModelType,
    val isNepLite: Boolean,
  ) : NextEditPredictionEvent

  /**
   * Classifies the model behind a request. UNKNOWN covers a model that cannot be placed in one of
   * the other three groups.
   */
  enum class ModelType {
    UNKNOWN,
    DEFAULT_MODEL_FREE_TIER,
    DEFAULT_MODEL_PAID_TIER,
    OTHER_MODEL,
  }
}

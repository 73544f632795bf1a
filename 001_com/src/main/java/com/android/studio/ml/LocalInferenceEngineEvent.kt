package com.android.studio.ml

/**
 * Represents an event related to the local inference engine.
 *
 * This interface provides common properties and metadata for all engine events.
 * Specific event types are defined as implementing data classes.
 */
sealed interface LocalInferenceEngineEvent {
  /** The specific type of the event. */
  val eventType: EventType

  /** Metadata about the client hardware, if available. */
  val hardwareCapabilities: HardwareCapabilities?

  /**
   * The exit code of the server process, if the event is a crash.
   */
  val exitCode: Int?

  /**
   * The reason for a server failure, if applicable.
   */
  val failureReason: FailureReason?

  /**
   * The error message from the server process, if a crash occurred.
   * This can provide more context about the crash.
   */
  val errorMessage: String?

  /**
   * Enumerates the types of local inference engine events.
   */
  enum class EventType {
    UNKNOWN,
    SERVER_START_SUCCESS,
    SERVER_START_FAILURE,
    /** Event when the server has crashed. */
    SERVER_CRASH,
  }

  /** Enumerates the reasons for a server failure. */
  enum class FailureReason {
    UNKNOWN_FAILURE_REASON,
    MODEL_PATH_NOT_CONFIGURED,
    MODEL_FILE_NOT_FOUND,
    MULTIMODAL_MODEL_FILE_NOT_FOUND,
    SERVER_BINARY_NOT_FOUND,
    SERVER_BINARY_FILE_NOT_FOUND,
    SERVER_BINARY_NOT_EXECUTABLE,
    HEALTH_CHECK_TIMEOUT,
    GENERIC_START_ERROR,
    OUT_OF_MEMORY,
  }

  /** Represents engine hardware capabilities. */
  data class HardwareCapabilities(val devices: List<Device>?)

  /** Represents a device with its memory capacity. */
  data class Device(
    /** The name of the device. */
    val name: String,
    /** The total RAM in megabytes. */
    val totalRamMb: Long,
    /** The free RAM in megabytes. */
    val freeRamMb: Long,
  )

  /** Represents a successful server start event. */
  data class ServerStartSuccess(override val hardwareCapabilities: HardwareCapabilities?) :
    LocalInferenceEngineEvent {
    /**
     * Success carries only hardware data, and the failure fields are fixed to null, so readers
     * going through the interface always see null for them. Hardware data is required here but
     * defaults to null on failures.
     */
    override val eventType: EventType = EventType.SERVER_START_SUCCESS
    override val exitCode: Int? = null
    override val failureReason: FailureReason? = null
    override val errorMessage: String? = null
  }

  /** Represents a failure to start the server. */
  data class ServerStartFailure(
    override val failureReason: FailureReason,
    override val hardwareCapabilities: HardwareCapabilities? = null,
  ) : LocalInferenceEngineEvent {
    /**
     * A start failure always has a non-null reason, but never an exit code or error message.
     */
    override val eventType: EventType = EventType.SERVER_START_FAILURE
    override val exitCode: Int? = null
    override val errorMessage: String? = null
  }

  /**
   * Event representing that the server crashed.
   *
   * @param exitCode The exit code of the server process, if available.
   * @param errorMessage The final error message from the server process, if available.
   * @param hardwareCapabilities The capabilities of the user hardware.
   */
  data class ServerCrash(
    override val exitCode: Int?,
    override val failureReason: FailureReason?,
    override val errorMessage: String? = null,
    override val hardwareCapabilities: HardwareCapabilities? = null,
  ) : LocalInferenceEngineEvent {
    /**
     * Unlike a start failure, a crash may report a null failureReason, and the caller must pass it
     * explicitly.
     */
    override val eventType: EventType = EventType.SERVER_CRASH
  }
}

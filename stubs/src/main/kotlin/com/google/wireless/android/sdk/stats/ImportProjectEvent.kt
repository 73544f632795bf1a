// Stand-in for the Android IDE's usage statistics proto of the project import (com.google.wireless.android.sdk.stats
// .ImportProjectEvent): the wizard's steps, the detected source, the chosen strategies and the agent's start.
package com.google.wireless.android.sdk.stats

/**
 * Each setter hands StandinBuilder's set its value with the field's name, and the internal
 * constructor leaves newBuilder as the way in; the enums are plain Kotlin enums, lacking
 * protobuf's getNumber.
 */
class ImportProjectEvent private constructor(fields: Map<String, Any?>) : StandinMessage(fields) {
  enum class EventType { ENTRY_SHOWN, SOURCE_DETECTED, SOURCE_DETECTION_FAILED, IMPORT_STARTED, IMPORT_START_FAILED, IMPORT_RESUMED }

  enum class SourceProjectType { UNKNOWN_SOURCE_PROJECT_TYPE, IOS, REACT_NATIVE, FLUTTER }

  enum class TargetProjectType { ANDROID, KMP }

  enum class InteractivityMode { UNKNOWN_MODE, AUTONOMOUS, GUIDED }

  enum class ValidationStrategy { UNKNOWN_STRATEGY, JOURNEYS, MANUAL }

  enum class DetectionFailureReason { EMPTY_FOLDER, UNSUPPORTED_PROJECT }

  enum class StartFailureReason { NO_MODELS_AVAILABLE }

  class Builder internal constructor() : StandinBuilder<Builder, ImportProjectEvent>(::ImportProjectEvent) {
    fun setEventType(value: EventType) = set("eventType", value)
    fun setWizardSessionId(value: String) = set("wizardSessionId", value)
    fun setSourceProjectType(value: SourceProjectType) = set("sourceProjectType", value)
    fun setTargetProjectType(value: TargetProjectType) = set("targetProjectType", value)
    fun setDetectionFailureReason(value: DetectionFailureReason) = set("detectionFailureReason", value)
    fun setInteractivityMode(value: InteractivityMode) = set("interactivityMode", value)
    fun setValidationStrategy(value: ValidationStrategy) = set("validationStrategy", value)
    fun setConversationId(value: String) = set("conversationId", value)
    fun setResumedFromConversationId(value: String) = set("resumedFromConversationId", value)
    fun setModelId(value: String) = set("modelId", value)
    fun setHasCustomInstructions(value: Boolean) = set("hasCustomInstructions", value)
    fun setImageAttachmentCount(value: Int) = set("imageAttachmentCount", value)
    fun setUserSkillCount(value: Int) = set("userSkillCount", value)
    fun setStartFailureReason(value: StartFailureReason) = set("startFailureReason", value)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

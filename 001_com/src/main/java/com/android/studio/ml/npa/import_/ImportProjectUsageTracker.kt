/*
 * Builds ImportProjectEvent protos for the Import Project wizard and the agent start, wraps each
 * in an AndroidStudioEvent and sends it through UsageTracker. onWizardProceeding keeps the wizard
 * choices in an atomic slot. The next non-resume logImportAgentSubmitted takes those choices and
 * clears the slot, so they are reported only if onWizardProceeding ran first; otherwise unknown
 * defaults are used. Each successful start or resume stores its conversation id in the project
 * properties, so a later resume can report which conversation it continued. Model ids pass through
 * sanitizeModelId, and every event is dropped in unit-test mode or without an application unless
 * forced.
 */
package com.android.studio.ml.npa.import_

import com.android.annotations.TestOnly
import com.android.studio.ml.isFirstPartyModelProviderClass
import com.android.studio.ml.metrics.KnownModel
import com.android.studio.ml.metrics.ModelRegistry
import com.android.studio.ml.npa.entry.InteractivityMode
import com.android.studio.ml.npa.entry.ValidationStrategy
import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.gemini.SourceProjectType
import com.android.tools.idea.gemini.TargetProjectType
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.FailureReason
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.ImportProjectEvent
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicReference

/** Reports usage metrics for the "Import Project" flow. */
object ImportProjectUsageTracker {

  /**
   * Per-project property that holds the latest conversation id; every successful start or resume
   * writes it, and only the resume path reads it.
   */
  private const val MIGRATION_CONVERSATION_ID_PROPERTY_KEY =
    "com.android.studio.ml.migration.conversationId"

  /**
   * When true, log sends events even in unit-test mode or when no application exists.
   */
  @TestOnly
  var forceEnableForUnitTests: Boolean = false

  /**
   * Holds at most one wizard session at a time; a second onWizardProceeding overwrites the first
   * before anything reads it.
   */
  private val pendingWizardSession = AtomicReference<PendingWizardSession?>(null)

  fun onWizardProceeding(
    wizardSessionId: String,
    interactivityMode: InteractivityMode,
    validationStrategy: ValidationStrategy,
    hasCustomInstructions: Boolean,
    userSkillCount: Int,
  ) {
    pendingWizardSession.set(
      PendingWizardSession(
        wizardSessionId = wizardSessionId,
        interactivityMode = interactivityMode,
        validationStrategy = validationStrategy,
        hasCustomInstructions = hasCustomInstructions,
        userSkillCount = userSkillCount,
      )
    )
  }

  /**
   * After this, a submission reports default interactivity, strategy, custom-instruction and skill
   * values and no wizard session id.
   */
  fun clearPendingWizardSession() {
    pendingWizardSession.set(null)
  }

  fun logEntryShown(wizardSessionId: String) {
    log {
      ImportProjectEvent.newBuilder()
        .setEventType(ImportProjectEvent.EventType.ENTRY_SHOWN)
        .setWizardSessionId(wizardSessionId)
    }
  }

  fun logSourceDetected(wizardSessionId: String, sourceProjectType: SourceProjectType) {
    log {
      ImportProjectEvent.newBuilder()
        .setEventType(ImportProjectEvent.EventType.SOURCE_DETECTED)
        .setSourceProjectType(toProto(sourceProjectType))
        .setWizardSessionId(wizardSessionId)
    }
  }

  fun logSourceDetectionFailed(wizardSessionId: String, isFolderEmpty: Boolean) {
    log {
      ImportProjectEvent.newBuilder()
        .setEventType(ImportProjectEvent.EventType.SOURCE_DETECTION_FAILED)
        .setDetectionFailureReason(
          if (isFolderEmpty) ImportProjectEvent.DetectionFailureReason.EMPTY_FOLDER
          else ImportProjectEvent.DetectionFailureReason.UNSUPPORTED_PROJECT
        )
        .setWizardSessionId(wizardSessionId)
    }
  }

  fun logImportAgentSubmitted(
    project: Project,
    configuration: MigrationConfiguration,
    result: ChatInToolWindowResult,
    modelId: String?,
    imageAttachmentCount: Int = 0,
    isResume: Boolean = false,
  ) {
    val properties = PropertiesComponent.getInstance(project)
    // Only a successful resume is logged; a failed resume logs nothing and leaves the pending
    // wizard session in place.
    if (isResume) {
      if (result is ChatInToolWindowResult.Success) {
        // The old value is read before the overwrite so the event can link both conversations. For
        // example, if the stored id is "c1" and the resume returns "c2", the event carries c2 with
        // resumedFromConversationId c1, and the property becomes c2.
        val resumedFromConversationId =
          properties.getValue(MIGRATION_CONVERSATION_ID_PROPERTY_KEY)
        properties.setValue(MIGRATION_CONVERSATION_ID_PROPERTY_KEY, result.conversationId)
        log {
          ImportProjectEvent.newBuilder()
            .setEventType(ImportProjectEvent.EventType.IMPORT_RESUMED)
            .setConversationId(result.conversationId)
            .apply {
              // On the first resume in a project nothing is stored yet, so the field stays unset.
              if (resumedFromConversationId != null)
                setResumedFromConversationId(resumedFromConversationId)
              // The model id is left unset when it is null or when sanitizeModelId rejects it.
              modelId?.let { sanitizeModelId(it)?.let { id -> setModelId(id) } }
            }
        }
      }
      return
    }

    // The session is taken and cleared in one atomic step, and this happens for failures too; a
    // second submission after this one sees null.
    val wizardSession = pendingWizardSession.getAndSet(null)

    when (result) {
      is ChatInToolWindowResult.Success -> {
        // Only a successful start stores a conversation id; a failed start keeps whatever id was
        // stored before.
        properties.setValue(MIGRATION_CONVERSATION_ID_PROPERTY_KEY, result.conversationId)
        log {
          ImportProjectEvent.newBuilder()
            .setEventType(ImportProjectEvent.EventType.IMPORT_STARTED)
            .setSourceProjectType(toProto(configuration.source?.projectType))
            .setTargetProjectType(toProto(configuration.target.projectType))
            .setInteractivityMode(toProto(wizardSession?.interactivityMode))
            .setValidationStrategy(toProto(wizardSession?.validationStrategy))
            .setConversationId(result.conversationId)
            .setHasCustomInstructions(wizardSession?.hasCustomInstructions ?: false)
            .setImageAttachmentCount(imageAttachmentCount)
            .setUserSkillCount(wizardSession?.userSkillCount ?: 0)
            .apply {
              if (wizardSession != null) setWizardSessionId(wizardSession.wizardSessionId)
              modelId?.let { sanitizeModelId(it)?.let { id -> setModelId(id) } }
            }
        }
      }
      is ChatInToolWindowResult.RequestNotSubmitted -> {
        log {
          ImportProjectEvent.newBuilder()
            .setEventType(ImportProjectEvent.EventType.IMPORT_START_FAILED)
            .setSourceProjectType(toProto(configuration.source?.projectType))
            .setTargetProjectType(toProto(configuration.target.projectType))
            .setInteractivityMode(toProto(wizardSession?.interactivityMode))
            .setValidationStrategy(toProto(wizardSession?.validationStrategy))
            .setStartFailureReason(toProto(result.reason))
            .apply {
              if (wizardSession != null) setWizardSessionId(wizardSession.wizardSessionId)
              modelId?.let { sanitizeModelId(it)?.let { id -> setModelId(id) } }
            }
        }
      }
    }
  }

  private inline fun log(buildEvent: () -> ImportProjectEvent.Builder) {
    // Skip logging in unit tests (or without an application) unless explicitly forced.
    if (!forceEnableForUnitTests && ApplicationManager.getApplication()?.isUnitTestMode != false)
      return
    // Because log is inline, buildEvent runs only after the gate, so no proto builder is created
    // when logging is skipped.
    val event =
      AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.IMPORT_PROJECT_EVENT)
        .setImportProjectEvent(buildEvent())
    UsageTracker.log(event)
  }

  /**
   * Maps a model id to a value safe for metrics: ids from non first-party providers are reduced to
   * a known model id.
   */
  internal fun sanitizeModelId(modelId: String): String? {
    // Ids that cannot be parsed return null, and callers then leave the model id unset.
    val id = ModelId.parseOrNull(modelId) ?: return null
    // A first-party custom id is kept as is, and any other custom id becomes the fullId of the
    // closest registry match. A first-party default reports its provider class, and any other
    // default reports Unknown_Unknown.
    return when (id) {
      is ModelId.Custom ->
        if (isFirstPartyModelProviderClass(id.providerClass)) id.id
        else ModelRegistry.bestMatchingModel(id.id).fullId
      is ModelId.Default ->
        if (isFirstPartyModelProviderClass(id.providerClass)) {
          id.providerClass
        } else {
          KnownModel.Unknown_Unknown.fullId
        }
    }
  }

  /**
   * The toProto overloads map IDE enums one-to-one onto the proto enums; where the argument is
   * nullable, null maps to the proto's unknown value.
   */
  private fun toProto(sourceProjectType: SourceProjectType?) =
    when (sourceProjectType) {
      SourceProjectType.IOS ->
        ImportProjectEvent.SourceProjectType.IOS
      SourceProjectType.REACT_NATIVE ->
        ImportProjectEvent.SourceProjectType.REACT_NATIVE
      SourceProjectType.FLUTTER ->
        ImportProjectEvent.SourceProjectType.FLUTTER
      SourceProjectType.UNKNOWN, null ->
        ImportProjectEvent.SourceProjectType.UNKNOWN_SOURCE_PROJECT_TYPE
    }

  private fun toProto(targetProjectType: TargetProjectType) =
    when (targetProjectType) {
      TargetProjectType.ANDROID -> ImportProjectEvent.TargetProjectType.ANDROID
      TargetProjectType.KMP -> ImportProjectEvent.TargetProjectType.KMP
    }

  private fun toProto(interactivityMode: InteractivityMode?) =
    when (interactivityMode) {
      InteractivityMode.AUTONOMOUS -> ImportProjectEvent.InteractivityMode.AUTONOMOUS
      InteractivityMode.GUIDED -> ImportProjectEvent.InteractivityMode.GUIDED
      null -> ImportProjectEvent.InteractivityMode.UNKNOWN_MODE
    }

  private fun toProto(validationStrategy: ValidationStrategy?) =
    when (validationStrategy) {
      ValidationStrategy.JOURNEYS -> ImportProjectEvent.ValidationStrategy.JOURNEYS
      ValidationStrategy.MANUAL -> ImportProjectEvent.ValidationStrategy.MANUAL
      null -> ImportProjectEvent.ValidationStrategy.UNKNOWN_STRATEGY
    }

  /**
   * This when has no else branch, so adding a FailureReason value requires a matching proto
   * mapping here.
   */
  private fun toProto(failureReason: FailureReason) =
    when (failureReason) {
      FailureReason.NO_MODELS_AVAILABLE ->
        ImportProjectEvent.StartFailureReason.NO_MODELS_AVAILABLE
    }

  /**
   * Wizard choices captured at onWizardProceeding and held until the next non-resume submission or
   * clearPendingWizardSession.
   */
  private data class PendingWizardSession(
    val wizardSessionId: String,
    val interactivityMode: InteractivityMode,
    val validationStrategy: ValidationStrategy,
    val hasCustomInstructions: Boolean,
    val userSkillCount: Int,
  )
}

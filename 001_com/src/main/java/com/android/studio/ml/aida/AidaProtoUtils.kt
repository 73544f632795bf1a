/*
 * Converts the IDE's code-completion request and event enums into AIDA protobuf messages.
 * completionRequest drives the main path: it resolves the client once through client(), derives
 * stop sequences from whether the cursor sits on a blank line, maps the mime type and each
 * related-file reason through private converters, and attaches metadata from requestMetadata.
 * requestMetadata receives that same client, so the tier it records agrees with the client set on
 * the request. The other public extensions map revision triggers and code-report sources
 * one-to-one, and textProto renders any message as protobuf text format.
 */
package com.android.studio.ml.aida

import com.google.protobuf.GeneratedMessageV3
import com.google.protobuf.TextFormat
import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionRequest.RelatedFileReason
import com.android.studio.ml.SmlCodeReportEvent
import com.android.studio.ml.metrics.ActionType
import com.google.common.annotations.VisibleForTesting
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.CodeReportEvent
import com.google.labs.aida.proto.CodeReportEvent.DetailedCodeChanges
import com.google.labs.aida.proto.CompleteCodeClientEvent
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.CompletionRequest.File
import com.google.labs.aida.proto.RequestMetadata
import com.google.labs.aida.proto.UserTier
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.isGradle
import com.google.studiobot.datamodel.data.isJava
import com.google.studiobot.datamodel.data.isKotlin
import com.google.studiobot.datamodel.data.isXml
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.updateSettings.impl.ChannelStatus
import com.intellij.openapi.updateSettings.impl.UpdateSettings

object AidaProtoUtils {
  fun completionRequest(req: SmlCodeCompletionRequest,
                        sessionId: String,
                        lastUserAction: ActionType = ActionType.UNKNOWN_ACTION): CompletionRequest {
    // Resolved once and reused for both setClient and requestMetadata, so the request's client and
    // the tier derived from it cannot disagree.
    val client = client()

    // On a blank line the model may return several lines and stops only at an empty line;
    // otherwise the single-line rule below applies.
    val stopSequences = if (req.isOnBlankLine) {
      listOf("\n\n")
    }
    else {
      // Stop at the first newline to avoid multi-line result for code completion.
      // \r\n is accounted for as well.
      listOf("\n", "\r\n")
    }

    val request = CompletionRequest.newBuilder()
        .setClient(client)
        .apply {
          // optionsBuilder edits the nested options message in place on this builder, so build()
          // picks these values up without a separate setOptions call.
          optionsBuilder
              .addAllStopSequences(stopSequences)
              .setInferenceLanguage(req.mimeType.toAidaInferenceLanguage())
        }
        .setMetadata(requestMetadata(sessionId = sessionId, client))
        .setPrefix(req.prefix)
        .setSuffix(req.suffix)
        .setCurrentFilePath(req.filePath)
        .setLastUserAction(lastUserAction.toEditType())
        .apply {
          // Each related file becomes one additional-file entry, in list order; an empty list adds
          // none.
          req.relatedFiles.forEach {
            addAdditionalFilesBuilder()
                .setPath(it.path)
                .setContent(it.content)
                .setIncludedReason(it.reason.toAidaReason())
          }
        }
        .build()
    return request
  }

  /**
   * Checks run top to bottom and the first match wins, with the isKotlin, isJava, isXml and
   * isGradle helpers tried before the plain equality checks; any type that matches none of them
   * maps to UNSPECIFIED.
   */
  private fun MimeType?.toAidaInferenceLanguage(): AIDAInferenceLanguage = when {
      this.isKotlin() -> AIDAInferenceLanguage.KOTLIN
      this.isJava() -> AIDAInferenceLanguage.JAVA
      this.isXml() -> AIDAInferenceLanguage.XML
      this.isGradle() -> AIDAInferenceLanguage.GRADLE
      this == MimeType.C -> AIDAInferenceLanguage.C
      this == MimeType.CPP -> AIDAInferenceLanguage.CPP
      this == MimeType.GROOVY -> AIDAInferenceLanguage.GROOVY
      this == MimeType.DART -> AIDAInferenceLanguage.DART
      this == MimeType.MARKDOWN -> AIDAInferenceLanguage.MARKDOWN
      this == MimeType.PROTO -> AIDAInferenceLanguage.PROTO
      else -> AIDAInferenceLanguage.UNSPECIFIED
    }

  /**
   * The when has no else branch, so it must cover every RelatedFileReason; a new reason will not
   * compile until it is mapped here.
   */
  private fun RelatedFileReason.toAidaReason(): File.Reason = when (this) {
    RelatedFileReason.CurrentlyOpen -> File.Reason.CURRENTLY_OPEN
    RelatedFileReason.RecentlyOpened -> File.Reason.RECENTLY_OPENED
    RelatedFileReason.RecentlyEdited -> File.Reason.RECENTLY_EDITED
    RelatedFileReason.Colocated -> File.Reason.COLOCATED
    RelatedFileReason.RelatedFile -> File.Reason.RELATED_FILE
  }

  /**
   * Exhaustive without else, like toAidaReason, so every new trigger must be given a revision
   * state here.
   */
  fun RevisionTrigger.toAidaRevisionState(): CompleteCodeClientEvent.UserRevision.RevisionState {
    val revisionState = when (this) {
      RevisionTrigger.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME -> CompleteCodeClientEvent.UserRevision.RevisionState.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME
      RevisionTrigger.TIME_10S_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_10S_AFTER_ACCEPTANCE
      RevisionTrigger.TIME_1M_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_1M_AFTER_ACCEPTANCE
      RevisionTrigger.TIME_5M_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_5M_AFTER_ACCEPTANCE
      RevisionTrigger.TIME_10M_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_10M_AFTER_ACCEPTANCE
    }
    return revisionState
  }

  /**
   * Several names differ between the two enums (TYPING becomes USER_TYPED, IDE_ACTION becomes
   * IDE_ACTIONS), so match by meaning rather than by name when adding sources.
   */
  fun SmlCodeReportEvent.Source.toAidaSource(): CodeReportEvent.DetailedCodeChanges.Source {
    return when (this) {
      SmlCodeReportEvent.Source.UNKNOWN -> DetailedCodeChanges.Source.UNKNOWN
      SmlCodeReportEvent.Source.TYPING -> DetailedCodeChanges.Source.USER_TYPED
      SmlCodeReportEvent.Source.USER_PASTE -> DetailedCodeChanges.Source.USER_PASTED
      SmlCodeReportEvent.Source.AI_CODE_COMPLETION -> DetailedCodeChanges.Source.AI_GENERATED_CODE_COMPLETION
      SmlCodeReportEvent.Source.AI_CODE_GENERATION -> DetailedCodeChanges.Source.AI_GENERATED_CODE_GENERATION
      SmlCodeReportEvent.Source.IDE_ACTION -> DetailedCodeChanges.Source.IDE_ACTIONS
      SmlCodeReportEvent.Source.PASTE_FROM_CHAT -> DetailedCodeChanges.Source.AI_GENERATED_CODE_PASTED_FROM_CHAT
    }
  }

  /**
   * The aida.api.set.client system property overrides detection: when unset the IDE decides, the
   * exact value ANDROID_STUDIO_TESTERS selects testers, and any other value gives GENERAL; for
   * example, setting it to ANDROID_STUDIO yields GENERAL.
   */
  fun client(): AIDAClient {
    val system = System.getProperty("aida.api.set.client")
    if (system == null) {
      return clientForCurrentIde()
    }

    return if (system == "ANDROID_STUDIO_TESTERS") {
      AIDAClient.ANDROID_STUDIO_TESTERS
    } else {
      AIDAClient.GENERAL
    }
  }

  /**
   * The unit-test check comes first, so tests never consult Authenticator.
   */
  private fun clientForCurrentIde(): AIDAClient {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      // Unit tests always use the Android Studio client.
      return AIDAClient.ANDROID_STUDIO
    }
    return if (Authenticator.current().clientIsStudio()) {
      AIDAClient.ANDROID_STUDIO
    }
    else AIDAClient.GENERAL
  }

  /**
   * The channel and version defaults are read from IDE singletons when the call is made; tests can
   * pass both explicitly.
   */
  @VisibleForTesting
  fun requestMetadata(
    sessionId: String,
    client: AIDAClient,
    channel: ChannelStatus = UpdateSettings.getInstance().selectedChannelStatus,
    version: String = ApplicationInfo.getInstance().strictVersion
  ): RequestMetadata {
    return RequestMetadata.newBuilder()
        .setStringSessionId(sessionId)
        .setUserTier(when {
                       // Testers client wins over any channel; otherwise only the RELEASE channel
                       // maps to PUBLIC and every other channel maps to BETA, so a GENERAL client
                       // on a non-release channel is reported as BETA.
                       client == AIDAClient.ANDROID_STUDIO_TESTERS ->
                         UserTier.TESTERS

                       channel == ChannelStatus.RELEASE -> UserTier.PUBLIC
                       else -> UserTier.BETA
                     })
        .setClientVersion(version)
        .build()
  }

  /**
   * Prints the message into a buffer in human-readable protobuf text format and returns it as a
   * string.
   */
  fun GeneratedMessageV3.textProto(): String {
    val out = StringBuffer()
    TextFormat.printer().print(this, out)
    return out.toString()
  }
}

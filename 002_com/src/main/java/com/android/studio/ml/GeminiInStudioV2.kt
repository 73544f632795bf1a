/*
 * Bridges the plugin-side Gemini API to the Studio agent SDK, mapping gateway types to SDK types
 * and SDK results back. It offers three kinds of call: an availability check, a one-shot text
 * generation that picks a model through profile resolution, and three query submissions that go to
 * the project's ChatInteractionService. The class holds no state, so each call looks up the
 * resolver, the models or the service afresh.
 */
package com.android.studio.ml

import com.android.tools.idea.gemini.GeminiPluginApiV2
import com.android.tools.idea.gemini.LlmBlob
import com.android.tools.idea.gemini.LlmChatInEditorResult
import com.android.tools.idea.gemini.LlmChatInToolWindowResult
import com.android.tools.idea.gemini.LlmConversationTarget
import com.android.tools.idea.gemini.LlmEditorTarget
import com.android.tools.idea.gemini.LlmFailureReason
import com.android.tools.idea.gemini.LlmModelSlot
import com.android.tools.idea.gemini.LlmPrompt
import com.android.tools.idea.gemini.LlmUserQueryPayload
import com.google.studiobot.agentsdk.models.DirectModelProfile
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelProfileResolver
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.ui.api.ChatInEditorResult
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.EditorTarget
import com.google.studiobot.ui.api.FailureReason
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.nio.file.Path

/**
 * Implementation of [GeminiPluginApiV2] that bridges to the Gemini in Studio agent SDK.
 *
 * It maps the gateway DTOs to the SDK's models.
 */
class GeminiInStudioV2 : GeminiPluginApiV2 {
  /**
   * Reports availability from ModelApiProvider alone, without consulting the profile resolver, so
   * generate may settle on a different model than this check sees.
   */
  override fun isAvailable(): Boolean = ModelApiProvider.getModels().isNotEmpty()

  override suspend fun generate(
    project: Project,
    prompt: LlmPrompt,
    modelSlot: LlmModelSlot?,
  ): String? {
    val resolver = ModelProfileResolver.getInstance()
    val desiredSlot =
      when (modelSlot) {
        LlmModelSlot.FAST -> ModelSlot.Fast
        LlmModelSlot.CHAT -> ModelSlot.Chat
        LlmModelSlot.THINKING -> ModelSlot.Thinking
        null -> ModelSlot.Fast // Default to Fast if unspecified
      }

    // Tries the requested slot first, then Fast, Chat and Thinking in that order. For example, if
    // THINKING is requested and only a Fast profile exists, the Fast profile is used. If
    // getInstance returned null, the whole chain yields null.
    val profile = resolver?.getProfile(desiredSlot)
      ?: resolver?.getProfile(ModelSlot.Fast)
      ?: resolver?.getProfile(ModelSlot.Chat)
      ?: resolver?.getProfile(ModelSlot.Thinking)

    // Only a DirectModelProfile supplies a modelApi here. Any other profile type, or no profile at
    // all, falls back to the first model listed by ModelApiProvider.
    val modelApi = (profile as? DirectModelProfile)?.modelApi
      ?: ModelApiProvider.getModels().firstOrNull()

    // A missing model is logged and reported as null rather than thrown, so callers must treat
    // null as "nothing generated".
    if (modelApi == null) {
      Logger.getInstance(GeminiInStudioV2::class.java).warn("GeminiInStudioV2.generate: No model available")
      return null
    }

    // Convert structured [LlmPrompt] into SDK request components.
    // System instructions are passed separately from the message history.
    val systemPrompt = prompt.messages.filter { it.role == LlmPrompt.Role.SYSTEM }.joinToString("\n") { it.text }
    // USER and MODEL messages keep their relative order and carry text only, with no blobs. For
    // example, [SYSTEM "a", USER "q", SYSTEM "b"] gives systemPrompt "a\nb" and one user message
    // "q".
    val messages = prompt.messages.mapNotNull { msg ->
      when (msg.role) {
        LlmPrompt.Role.USER -> UserChatMessage(text = msg.text, blobs = emptyList())
        LlmPrompt.Role.MODEL -> ModelChatMessage(msg.text, emptyList(), null, null)
        LlmPrompt.Role.SYSTEM -> null // System messages are extracted above
      }
    }

    // A prompt made only of system messages returns null before the model is ever called.
    if (messages.isEmpty()) return null

    val request = ModelRequest(
      systemPrompt = systemPrompt,
      declarations = emptyList(),
      messages = messages,
      generationConfig = GenerationConfig()
    )

    // Collects text across every streamed chunk, reading only the first candidate of each chunk
    // and skipping non-text parts.
    val sb = StringBuilder()
    modelApi.streamGenerateContent(request).collect { response ->
      response.candidates.firstOrNull()?.let { candidate ->
        candidate.content.let { content ->
          content.parts.filterIsInstance<com.google.studiobot.common.Part.TextPart>().forEach {
            sb.append(it.text)
          }
        }
      }
    }
    // An empty accumulated result is returned as null, the same value used when no model or no
    // messages are available.
    return sb.toString().ifEmpty { null }
  }

  override suspend fun submitQueryInEditor(
    project: Project,
    query: String,
    blobs: List<LlmBlob>,
    payloads: List<LlmUserQueryPayload>,
    editorTarget: LlmEditorTarget,
    conversationTarget: LlmConversationTarget,
  ): LlmChatInEditorResult {
    // Blobs, payloads and targets are converted with the mapping helpers below, and the SDK result
    // is turned back into the gateway result type.
    val service = ChatInteractionService.getInstance(project)
    val result = service.submitQueryInEditor(
      query = query,
      blobs = blobs.map { toRealBlob(it) },
      payloads = payloads.map { toRealPayload(it) },
      editorTarget = toRealEditorTarget(editorTarget),
      conversationTarget = toRealConversationTarget(conversationTarget),
    )
    return toLlmResult(result)
  }

  override suspend fun submitQueryWithPayloadsInToolWindow(
    project: Project,
    query: String,
    blobs: List<LlmBlob>,
    payloads: List<LlmUserQueryPayload>,
    conversationTarget: LlmConversationTarget,
  ): LlmChatInToolWindowResult {
    val service = ChatInteractionService.getInstance(project)
    val result = service.submitQueryWithPayloadsInToolWindow(
      query = query,
      blobs = blobs.map { toRealBlob(it) },
      payloads = payloads.map { toRealPayload(it) },
      conversationTarget = toRealConversationTarget(conversationTarget),
    )
    return toLlmResult(result)
  }

  override suspend fun submitQueryInToolWindow(
    project: Project,
    query: String,
    blobs: List<LlmBlob>,
    fileReferences: List<Path>,
    conversationTarget: LlmConversationTarget,
  ): LlmChatInToolWindowResult {
    val service = ChatInteractionService.getInstance(project)
    // File paths pass through unchanged. This variant takes no payloads, unlike
    // submitQueryWithPayloadsInToolWindow.
    val result = service.submitQueryInToolWindow(
      query = query,
      blobs = blobs.map { toRealBlob(it) },
      fileReferences = fileReferences,
      conversationTarget = toRealConversationTarget(conversationTarget),
    )
    return toLlmResult(result)
  }

  // --- Mapping Helpers -----------------------------------------------------

  private fun toRealBlob(blob: LlmBlob): InMemoryBlob {
    // Copies the data and mimeType references into the SDK blob type without transforming them.
    return InMemoryBlob(blob.data, blob.mimeType)
  }

  private fun toRealPayload(payload: LlmUserQueryPayload): UserQueryStep.UserQueryPayload {
    // Because this when is used as an expression, it must be exhaustive, so every new
    // LlmUserQueryPayload subtype needs its own branch here.
    return when (payload) {
      is LlmUserQueryPayload.Reference -> UserQueryStep.UserQueryPayload.Reference(
        promptString = payload.promptString,
        textRangeStart = payload.textRangeStart,
        textRangeEnd = payload.textRangeEnd,
      )
    }
  }

  private fun toRealEditorTarget(target: LlmEditorTarget): EditorTarget {
    return when (target) {
      is LlmEditorTarget.NewTab -> EditorTarget.NewTab
      is LlmEditorTarget.ExistingTab -> EditorTarget.ExistingTab(target.editorTabId)
    }
  }

  private fun toRealConversationTarget(target: LlmConversationTarget): ConversationTarget {
    // A NewConversation target creates a fresh SDK instance on each call, while Existing carries
    // the conversation id across.
    return when (target) {
      is LlmConversationTarget.NewConversation -> ConversationTarget.NewConversation()
      is LlmConversationTarget.Existing -> ConversationTarget.Existing(target.conversationId)
    }
  }

  /**
   * The two toLlmResult overloads are chosen by the static type of the SDK result. Both convert a
   * not-submitted result through toLlmReason.
   */
  private fun toLlmResult(result: ChatInEditorResult): LlmChatInEditorResult {
    return when (result) {
      is ChatInEditorResult.Success -> LlmChatInEditorResult.Success(
        conversationId = result.conversationId,
        editorTabId = result.editorTabId
      )
      is ChatInEditorResult.RequestNotSubmitted -> LlmChatInEditorResult.RequestNotSubmitted(
        reason = toLlmReason(result.reason)
      )
    }
  }

  private fun toLlmResult(result: ChatInToolWindowResult): LlmChatInToolWindowResult {
    return when (result) {
      is ChatInToolWindowResult.Success -> LlmChatInToolWindowResult.Success(
        conversationId = result.conversationId
      )
      is ChatInToolWindowResult.RequestNotSubmitted -> LlmChatInToolWindowResult.RequestNotSubmitted(
        reason = toLlmReason(result.reason)
      )
    }
  }

  private fun toLlmReason(reason: FailureReason): LlmFailureReason {
    return when (reason) {
      // The mapping has a single branch, so a new FailureReason constant must be added here for
      // the when to stay exhaustive.
      FailureReason.NO_MODELS_AVAILABLE -> LlmFailureReason.NO_MODELS_AVAILABLE
    }
  }
}

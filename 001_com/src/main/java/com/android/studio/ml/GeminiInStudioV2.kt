/*
 * Adapts the IDE's Gemini plugin API to the Studio Bot model and chat services. Availability
 * checks read the AI availability service. generate picks a model slot, flattens the prompt into a
 * system string and a request string, and runs a one-shot query. It returns null for a missing
 * runner, empty input, an empty reply or a non-cancellation error. Each submit method fetches the
 * project's ChatInteractionService, converts its Llm-prefixed arguments through the private
 * extensions, delegates, and converts the result back.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.agents.AiAvailability
import com.android.studio.ml.bot.agents.AiAvailabilityService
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
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.OneShotModelRunner
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInEditorResult
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.EditorTarget
import com.google.studiobot.ui.api.FailureReason
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Both constructor parameters are lambdas, so availability and the runner are obtained on each
 * call rather than captured once. The default runner provider calls the aiAvailability lambda, so
 * replacing that lambda also changes what the default provider receives.
 */
@Suppress("UnstableApiUsage")
class GeminiInStudioV2(
    private val aiAvailability: () -> AiAvailability? = {
        AiAvailabilityService.getInstance().availability.value
    },
    private val modelRunnerProvider: (Project, ModelSlot) -> OneShotModelRunner? = { p, s ->
        OneShotModelRunner.createForSlot(project = p, modelSlot = s, aiAvailability = aiAvailability())
    }
) : GeminiPluginApiV2 {

    // Null, or any state other than Available, yields false.
    override fun isAvailable(): Boolean {
        return aiAvailability() is AiAvailability.Available
    }

    // This flow is read from the service on every access and ignores the injected aiAvailability
    // lambda, so replacing that lambda does not affect it.
    override val availability: StateFlow<Boolean>
        get() = AiAvailabilityService.getInstance().isAvailableFlow()

    override suspend fun generate(project: Project, prompt: LlmPrompt, modelSlot: LlmModelSlot?): String? {
        // When no slot is given, the fast model is used.
        val preferredSlot = when (modelSlot) {
            null, LlmModelSlot.FAST -> ModelSlot.Fast
            LlmModelSlot.CHAT -> ModelSlot.Chat
            LlmModelSlot.THINKING -> ModelSlot.Thinking
        }

        // A null runner means no model serves that slot, and the caller then gets null instead of
        // an exception.
        val runner = modelRunnerProvider(project, preferredSlot)
        if (runner == null) {
            Logger.getInstance(GeminiInStudioV2::class.java).warn("GeminiInStudioV2.generate: No model available")
            return null
        }

        // System messages are merged in order with newlines. For example, SYSTEM "Be brief" and
        // SYSTEM "Use Kotlin" become "Be brief\nUse Kotlin".
        val systemPrompt = prompt.messages
            .filter { it.role == LlmPrompt.Role.SYSTEM }
            .joinToString("\n") { it.text }

        // Non-system messages keep only their text and their roles are dropped, so "Hi" and
        // "Thanks" become the request "Hi\nThanks". A prompt made only of system messages is never
        // sent.
        val chatMessages = prompt.messages.filter { it.role != LlmPrompt.Role.SYSTEM }
        if (chatMessages.isEmpty()) {
            return null
        }

        val request = chatMessages.joinToString("\n") { it.text }

        return try {
            // An empty system prompt is passed as null, and an empty reply becomes null, so
            // callers get null both for no answer and for a blank one.
            runner.queryModel(request, systemPrompt.ifEmpty { null })?.ifEmpty { null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(GeminiInStudioV2::class.java).warn("GeminiInStudioV2.generate: Failed to query model", e)
            null
        }
    }

    // --- Delegations to ChatInteractionService ---

    override suspend fun submitQueryInEditor(
        project: Project,
        query: String,
        blobs: List<LlmBlob>,
        payloads: List<LlmUserQueryPayload>,
        editorTarget: LlmEditorTarget,
        conversationTarget: LlmConversationTarget
    ): LlmChatInEditorResult {
        // The service is looked up per project on every call, and this class keeps no state
        // between submissions.
        val service = ChatInteractionService.getInstance(project)
        val result = service.submitQueryInEditor(
            query,
            blobs.map { it.toRealBlob() },
            payloads.map { it.toRealPayload() },
            editorTarget.toRealEditorTarget(),
            conversationTarget.toRealConversationTarget()
        )
        return result.toLlmResult()
    }

    override suspend fun submitQueryWithPayloadsInToolWindow(
        project: Project,
        query: String,
        blobs: List<LlmBlob>,
        payloads: List<LlmUserQueryPayload>,
        conversationTarget: LlmConversationTarget
    ): LlmChatInToolWindowResult {
        val service = ChatInteractionService.getInstance(project)
        val result = service.submitQueryWithPayloadsInToolWindow(
            query,
            blobs.map { it.toRealBlob() },
            payloads.map { it.toRealPayload() },
            conversationTarget.toRealConversationTarget()
        )
        return result.toLlmResult()
    }

    override suspend fun submitQueryInToolWindow(
        project: Project,
        query: String,
        blobs: List<LlmBlob>,
        fileReferences: List<Path>,
        conversationTarget: LlmConversationTarget
    ): LlmChatInToolWindowResult {
        val service = ChatInteractionService.getInstance(project)
        // File paths are passed through unchanged; only the blobs and the target are converted.
        val result = service.submitQueryInToolWindow(
            query,
            blobs.map { it.toRealBlob() },
            fileReferences,
            conversationTarget.toRealConversationTarget()
        )
        return result.toLlmResult()
    }

    private fun LlmBlob.toRealBlob(): InMemoryBlob {
        return InMemoryBlob(this.data, this.mimeType)
    }

    // Because this when is an expression, it must cover every payload subtype. Adding a subtype
    // stops compilation until it is mapped here. The text range bounds are copied unchanged.
    private fun LlmUserQueryPayload.toRealPayload(): UserQueryStep.UserQueryPayload {
        return when (this) {
            is LlmUserQueryPayload.Reference -> UserQueryStep.UserQueryPayload.Reference(
                this.promptString,
                this.textRangeStart,
                this.textRangeEnd
            )
        }
    }

    private fun LlmEditorTarget.toRealEditorTarget(): EditorTarget {
        return when (this) {
            is LlmEditorTarget.NewTab -> EditorTarget.NewTab
            is LlmEditorTarget.ExistingTab -> EditorTarget.ExistingTab(this.editorTabId)
        }
    }

    private fun LlmConversationTarget.toRealConversationTarget(): ConversationTarget {
        // Each new conversation gets a fresh NewConversation instance, while an existing one is
        // addressed by its id.
        return when (this) {
            is LlmConversationTarget.NewConversation -> ConversationTarget.NewConversation()
            is LlmConversationTarget.Existing -> ConversationTarget.Existing(this.conversationId)
        }
    }

    // Success carries back both the conversation id and the editor tab id. An unsubmitted request
    // carries back its mapped reason.
    private fun ChatInEditorResult.toLlmResult(): LlmChatInEditorResult {
        return when (this) {
            is ChatInEditorResult.Success -> LlmChatInEditorResult.Success(
                this.conversationId,
                this.editorTabId
            )
            is ChatInEditorResult.RequestNotSubmitted -> LlmChatInEditorResult.RequestNotSubmitted(
                this.reason.toLlmReason()
            )
        }
    }

    private fun ChatInToolWindowResult.toLlmResult(): LlmChatInToolWindowResult {
        return when (this) {
            is ChatInToolWindowResult.Success -> LlmChatInToolWindowResult.Success(this.conversationId)
            is ChatInToolWindowResult.RequestNotSubmitted -> LlmChatInToolWindowResult.RequestNotSubmitted(
                this.reason.toLlmReason()
            )
        }
    }

    // There is one failure reason on each side, and it maps one to one.
    private fun FailureReason.toLlmReason(): LlmFailureReason {
        return when (this) {
            FailureReason.NO_MODELS_AVAILABLE -> LlmFailureReason.NO_MODELS_AVAILABLE
        }
    }
}

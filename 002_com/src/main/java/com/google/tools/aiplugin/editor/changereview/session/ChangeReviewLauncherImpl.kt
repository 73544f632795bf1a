/*
 * Starts change-review conversations for a project. The lambda-based entry point resolves a model
 * and then calls the suspend overload. That overload creates a conversation set up for reviewing
 * changes and hands a review job for it to the project's ChangeReviewCoordinator. The outer
 * coroutine waits on that job and links the two cancellations, so cancelling either side also
 * leaves the other cancelled.
 */
package com.google.tools.aiplugin.editor.changereview.session

import androidx.compose.runtime.internal.StabilityInferred
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.ReviewChangesPrompt
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The scope is internal so that ReviewChangesStoreJob can run its session tracker in it, and the
 * project is internal so that job can reach project services.
 */
@StabilityInferred(parameters = 0)
class ChangeReviewLauncherImpl(
    internal val project: Project,
    internal val coroutineScope: CoroutineScope,
) : ChangeReviewLauncher {
    /**
     * Returns the launched Job at once. The launch parameters are computed inside the coroutine,
     * and only after a model has been found.
     */
    override fun launchReviewChangesConversation(
        getLaunchParameters: suspend () -> LaunchParameters
    ): Job =
        coroutineScope.launch {
            // If the selector yields no model, or the model has no config, the coroutine ends
            // normally and no conversation is created.
            val modelId =
                ChangeReviewModelSelector.getInstance(project).getModelWithNotification()?.config?.let {
                    ModelId.getId(it)
                } ?: return@launch

            val result =
                launchReviewChangesConversation(
                    launchParameters = getLaunchParameters(),
                    modelId = modelId,
                    sourceConversationId = null,
                )
            try {
                result.job.join()
            } catch (e: CancellationException) {
                // Cancelling this coroutine also cancels the review job it is waiting on.
                result.job.cancel(e)
                throw e
            }
            // join returns normally even when the awaited job was cancelled. Throwing here makes
            // the outer Job end cancelled instead of completed.
            if (result.job.isCancelled) {
                throw CancellationException("Change review job was cancelled")
            }
        }

    /**
     * Does not wait for the review itself: it returns once launchInConversation returns, with the
     * new conversation's id and the Job it produced.
     */
    override suspend fun launchReviewChangesConversation(
        launchParameters: LaunchParameters,
        modelId: ModelId,
        sourceConversationId: String?,
        edtDispatcher: CoroutineContext,
    ): LaunchReviewChangesResult {
        val targetConversation = createConversation(modelId)
        val coordinator = ChangeReviewCoordinator.getInstance(project)
        val job =
            coordinator.launchInConversation(
                targetConversation,
                LaunchReviewChangesConversationJob(
                    launchParameters,
                    modelId,
                    targetConversation,
                    sourceConversationId,
                    launcher = this,
                    edtDispatcher,
                )::invoke,
            )
        return LaunchReviewChangesResult(conversationId = targetConversation.id, job)
    }

    /**
     * Uses the review prompt, the default agent tools plus the review-changes tool set, and no
     * limit on consecutive function calls.
     */
    private suspend fun createConversation(modelId: ModelId): Conversation {
        val customConfig =
            AgentConfigurations.customAgent(
                ReviewChangesPrompt.promptProvider,
                ToolSetId.defaultAgentToolList + ToolSetId.REVIEW_CHANGES,
                doNotLoggedToolNames = emptyList(),
                enableConsecutiveFunctionCallLimit = false,
                updateOnUserAction = false,
            )
        val conversation = ConversationManager.getInstance(project).createConversation(customConfig)
        // Starts from the default agent generation settings and overrides only the output token
        // cap and thinking, which is included in responses at the "high" level.
        conversation.configureWith(
            modelId,
            RunConfig(),
            GenerationConfig.defaultForAgent()
                .copy(
                    maxOutputTokens = 65535,
                    thinkingConfig = ThinkingConfig(includeThoughts = true, thinkingLevel = "high"),
                ),
        )
        return conversation
    }
}

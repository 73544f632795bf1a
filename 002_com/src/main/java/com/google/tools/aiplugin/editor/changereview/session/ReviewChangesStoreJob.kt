/*
 * Runs one change review for a ChangeReviewStore. It starts session tracking, submits a /review
 * query naming the store's file, and may open the conversation in the tool window. It then updates
 * the review UI on edtDispatcher and finally runs the review agent. The steps run in sequence, so
 * the UI update finishes before the agent starts.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgent
import com.google.tools.aiplugin.editor.changereview.analytics.ChangeReviewSessionTracker
import com.intellij.util.execution.ParametersListUtil
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ReviewChangesStoreJob(
    private val state: ChangeReviewState,
    private val metadata: SessionMetadata,
    private val launcher: ChangeReviewLauncherImpl,
    private val modelId: ModelId,
    private val launchParameters: LaunchParameters,
    private val conversation: Conversation,
    private val edtDispatcher: CoroutineContext,
    private val coordinatorContext: ChangeReviewCoordinatorContext,
) {
    suspend operator fun invoke(store: ChangeReviewStore) {
        val sessionTracker = ChangeReviewSessionTracker(state, metadata, launcher.coroutineScope, modelId)
        sessionTracker.start()

        // ParametersListUtil.join quotes arguments that contain spaces. For example, a file at
        // /src/My File.kt gives /review --title --file "/src/My File.kt" followed by the canonical
        // arguments.
        val userQuery =
            (listOf(
                    "/review",
                    "--title",
                    "--file",
                    store.virtualFile.path,
                ) + launchParameters.canonicalArguments)
                .let { ParametersListUtil.join(it) }
        conversation.submitUserQuery(userQuery, emptyList(), emptyList())
        if (launchParameters.switchToConversation) {
            ChatInteractionService.getInstance(launcher.project).openConversationInToolWindow(conversation.id)
        }
        // withContext suspends until the UI update returns, so runReviewChanges below never starts
        // before it.
        withContext(edtDispatcher) { ReviewChangesUiUpdate(launcher, store).invoke(this) }
        ChangeReviewAgent(launcher.project)
            .runReviewChanges(store.virtualFile, launchParameters.targetFileContents, modelId, conversation, coordinatorContext)
    }
}

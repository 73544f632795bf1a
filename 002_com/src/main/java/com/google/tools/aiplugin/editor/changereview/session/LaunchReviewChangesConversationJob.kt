/*
 * Starts a new review session: it creates a random session id, builds the session metadata and a
 * fresh ChangeReviewState from the launch file changes, and then hands everything to the project's
 * store manager. The manager gets a store name derived from the session id, the state and metadata
 * pair, and ReviewChangesStoreJob's invoke as the work to run with that store.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.models.ModelId
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/** Starts a new change review session and runs it inside its own store. */
internal class LaunchReviewChangesConversationJob(
  private val launchParameters: LaunchParameters,
  private val modelId: ModelId,
  private val conversation: Conversation,
  private val sourceConversationId: String?,
  private val launcher: ChangeReviewLauncherImpl,
  private val edtDispatcher: CoroutineContext,
) {
  suspend operator fun invoke(launchInConversation: ChangeReviewCoordinatorContext) {
    // A new random UUID per invocation gives each launch a distinct session id, and with it a
    // distinct store file name.
    val sessionId = UUID.randomUUID().toString()
    val sessionMetadata =
      SessionMetadata(sessionId, launchParameters.entryPoint, modelId, conversation.id, sourceConversationId)
    // Only the file changes are given, so progress starts at NOT_STARTED and every other part
    // starts empty.
    val state = ChangeReviewState(launchParameters.fileChanges)

    // Each session gets its own store file named after the session id.
    ChangeReviewStoreManager.getInstance(launcher.project).runUsingStore(
      "review.${sessionMetadata.sessionId}.changereview",
      state to sessionMetadata,
      ReviewChangesStoreJob(
        state,
        sessionMetadata,
        launcher,
        modelId,
        launchParameters,
        conversation,
        edtDispatcher,
        launchInConversation,
      )::invoke
    )
  }
}

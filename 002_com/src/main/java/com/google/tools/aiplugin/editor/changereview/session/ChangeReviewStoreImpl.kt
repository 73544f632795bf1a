/*
 * Keeps one change review session's state and metadata in sync with a JSON file. Construction
 * registers the store for disposal and launches an initializer on the store's own job, while
 * getState and getMetadata suspend until initializationDeferred completes. Loading reads the file
 * on the IO dispatcher and parses it, falling back to an empty errored state with fresh ids.
 * Auto-persistence turns every state change into a snapshot and saves only snapshots whose
 * progress is terminal. Disposal cancels the store's job and, when progress is terminal, writes a
 * last snapshot on the parent scope.
 */
package com.google.tools.aiplugin.editor.changereview.session

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ChangeReviewEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class ChangeReviewStoreImpl(
  override val virtualFile: VirtualFile,
  parentDisposable: Disposable,
  private val customCoroutineScope: CoroutineScope? = null,
  private val ioDispatcher: CoroutineContext = Dispatchers.IO,
  initialData: Pair<ChangeReviewState, SessionMetadata>? = null,
) : ChangeReviewStore {
  /**
   * Without a caller-supplied scope the store makes its own scope on Default, and dispose cancels
   * it only on the branch that writes nothing.
   */
  private val parentScope: CoroutineScope =
    customCoroutineScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * storeJob is a child of the parent's job, so cancelling the parent stops the store, but
   * cancelling storeJob leaves parentScope free to run the final write in dispose.
   */
  private val storeJob = SupervisorJob(parentScope.coroutineContext.job)
  private val scope = parentScope + storeJob

  /**
   * Marked volatile because it is written from the initializer coroutine and read from callers on
   * other threads.
   */
  @Volatile
  internal var _state: ChangeReviewState? = null

  @Volatile
  internal var _metadata: SessionMetadata? = null

  /**
   * Gates getState and getMetadata, so neither returns before initialization has finished or
   * failed.
   */
  internal val initializationDeferred = CompletableDeferred<Unit>()

  init {
    Disposer.register(parentDisposable, this)
    // If storeJob ends before initialization completes, waiters get the failure or the
    // cancellation instead of hanging; once the deferred has completed, these calls have no
    // effect.
    storeJob.invokeOnCompletion {
      if (it != null && it !is CancellationException) {
        initializationDeferred.completeExceptionally(it)
      } else if (it != null) {
        initializationDeferred.cancel(it)
      }
    }
    scope.launch { ChangeReviewStoreInitializer(initialData, this@ChangeReviewStoreImpl).initialize() }
  }

  override suspend fun getState(): ChangeReviewState {
    initializationDeferred.await()
    // Throws IllegalArgumentException if the deferred completed without _state being set.
    return requireNotNull(_state)
  }

  override suspend fun getMetadata(): SessionMetadata {
    initializationDeferred.await()
    return requireNotNull(_metadata)
  }

  internal suspend fun loadInitialData(): Pair<ChangeReviewState, SessionMetadata> {
    val chatPersistedData = loadPersistedData(virtualFile, ioDispatcher)
    val state =
      chatPersistedData?.let { ChangeReviewState.from(it) }
        ?: ChangeReviewState(
          emptyList(),
          generationProgress = ReviewGenerationProgress.COMPLETE_WITH_ERROR(),
        )
    // A missing or unreadable file yields a new random session id and the RESTORED entry point.
    val sessionId = chatPersistedData?.sessionId ?: UUID.randomUUID().toString()
    val entryPoint = chatPersistedData?.entryPoint ?: ChangeReviewEvent.EntryPoint.RESTORED
    val modelId = chatPersistedData?.modelId
    // The review conversation id comes from the persisted review id, else the persisted source id,
    // else a new UUID; with no file, both of those are null and a UUID is used.
    val reviewConversationId = chatPersistedData?.reviewConversationId ?: chatPersistedData?.sourceConversationId ?: UUID.randomUUID().toString()
    val metadata =
      SessionMetadata(
        sessionId,
        entryPoint,
        modelId,
        reviewConversationId,
        chatPersistedData?.sourceConversationId,
      )
    return Pair(state, metadata)
  }

  private suspend fun loadPersistedData(
    virtualFile: VirtualFile,
    ioDispatcher: CoroutineContext,
  ): PersistedData? {
    val data =
      try {
        // The file is read on ioDispatcher, so a test can pass its own dispatcher.
        withContext(ioDispatcher) { virtualFile.readText() }
      } catch (
        @Suppress("PrintStackTrace", "detekt:TooGenericExceptionCaught")
        err: Exception
      ) {
        // Cancellation is rethrown so that it stops the coroutine rather than being logged as a
        // read error.
        if (err is CancellationException) {
          throw err
        }
        Logger.getInstance(ChangeReviewStoreImpl::class.java).error("Unable to read file ${virtualFile.path}", err)
        return null
      }
    // A blank file, such as one never written, is treated as no saved data and is not logged.
    if (data.isBlank()) {
      return null
    }

    val json =
      try {
        Json.parseToJsonElement(data)
      } catch (err: SerializationException) {
        Logger.getInstance(ChangeReviewStoreImpl::class.java)
          .error("Unable to parse JSON in ${virtualFile.path}", err)
        return null
      }
    // The JSON is converted inside a read action; a null result is logged, and the caller then
    // uses the fallback state.
    return readAction { PersistedData.fromJson(json) }.also {
      if (it == null) {
        Logger.getInstance(ChangeReviewStoreImpl::class.java)
          .error("Unable to parse change review in ${virtualFile.path}")
      }
    }
}

  /**
   * Returns only when collection ends or the calling coroutine is cancelled, so the caller must
   * run it in a coroutine of its own.
   */
  internal suspend fun startAutoPersistence(
    state: ChangeReviewState,
    metadata: SessionMetadata,
  ) {
    // Any change to the tracked state produces a fresh snapshot, written after a short quiet period.
    combine(
        state.changeReviewData,
        state.suggestionFixStates,
        state.generationProgress,
        state.inProgressThemes,
        state.reviewedItemIds,
        state.editedFixPrompts,
        state.commentThreads,
        state.draftComments,
      ) { _ ->
        PersistedData(
          fileChanges = state.fileChanges,
          changeReviewData = state.changeReviewData.value,
          suggestionFixStates = state.suggestionFixStates.value,
          generationProgress = state.generationProgress.value,
          inProgressThemes = state.inProgressThemes.value,
          reviewedItemIds = state.reviewedItemIds.value,
          editedFixPrompts = state.editedFixPrompts.value,
          commentThreads = state.commentThreads.value,
          draftComments = state.draftComments.value,
          sessionId = metadata.sessionId,
          entryPoint = metadata.entryPoint,
          reviewConversationId = metadata.reviewConversationId,
          sourceConversationId = metadata.sourceConversationId,
          modelId = metadata.modelId,
          commits = state.commits,
        )
      }
      .distinctUntilChanged()
      .filter { it.generationProgress.isTerminal() }
      .debounce(200.milliseconds)
      .collect { persistData(it) }
  }

  /**
   * All writes, from auto-persistence and from dispose, pass through this one call with the
   * store's IO dispatcher.
   */
  private suspend fun persistData(data: PersistedData) = ChangeReviewStore.saveToFile(virtualFile, data, ioDispatcher)

  override fun dispose() {
    // Both fields are copied before cancelling, so the final snapshot uses the values present at
    // disposal.
    val state = this._state
    val metadata = this._metadata
    storeJob.cancel()
    // Only terminal progress is saved, matching the filter in startAutoPersistence; for example,
    // with progress still running and no custom scope, nothing is written and the own scope is
    // cancelled.
    if (state != null && state.generationProgress.value.isTerminal() && metadata != null) {
      val data =
        PersistedData(
          fileChanges = state.fileChanges,
          changeReviewData = state.changeReviewData.value,
          suggestionFixStates = state.suggestionFixStates.value,
          generationProgress = state.generationProgress.value,
          inProgressThemes = state.inProgressThemes.value,
          reviewedItemIds = state.reviewedItemIds.value,
          editedFixPrompts = state.editedFixPrompts.value,
          commentThreads = state.commentThreads.value,
          draftComments = state.draftComments.value,
          sessionId = metadata.sessionId,
          entryPoint = metadata.entryPoint,
          reviewConversationId = metadata.reviewConversationId,
          sourceConversationId = metadata.sourceConversationId,
          modelId = metadata.modelId,
          commits = state.commits,
        )
      // The store's own job is already cancelled, so the final write runs on the parent scope.
      parentScope.launch {
        // NonCancellable lets the write finish even if the parent scope is cancelled while it is
        // running.
        withContext(NonCancellable + ioDispatcher) {
          persistData(data)
        }
      }
    } else if (customCoroutineScope == null) {
      parentScope.cancel()
    }
  }

}

package com.google.tools.aiplugin.editor.changereview.session

import kotlin.Pair

/**
 * Handles the one-time initialization of a [ChangeReviewStoreImpl].
 *
 * Uses [initialData] when it is given, otherwise loads the data through the store. It then sets the
 * store's state and metadata, unless initialization has already completed, and starts
 * auto-persistence. Any failure completes the store's initialization exceptionally and is rethrown.
 */
internal class ChangeReviewStoreInitializer(
  private val initialData: Pair<ChangeReviewState, SessionMetadata>?,
  private val store: ChangeReviewStoreImpl,
) {

  suspend fun initialize() {
    try {
      val (state, metadata) = initialData ?: store.loadInitialData()
      synchronized(store) {
        // If the deferred was already completed, by another path or an earlier failure, the loaded
        // values are dropped and the existing state is kept.
        if (!store.initializationDeferred.isCompleted) {
          store._state = state
          store._metadata = metadata
          store.initializationDeferred.complete(Unit)
        }
      }
      store.startAutoPersistence(state, metadata)
    } catch (t: Throwable) {
      // Waiters on the deferred see the same failure instead of hanging; the rethrow still reaches
      // the caller.
      store.initializationDeferred.completeExceptionally(t)
      throw t
    }
  }
}

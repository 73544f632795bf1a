package com.google.tools.aiplugin.editor.changereview.session

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.openapi.vfs.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.CoroutineContext

/**
 * Interface for accessing the state of a change review session.
 */
interface ChangeReviewStore : Disposable {
  /** The virtual file where the session data is stored. */
  val virtualFile: VirtualFile

  /** Reads the current state from the store. */
  suspend fun getState(): ChangeReviewState?

  /** Reads the session metadata from the store. */
  suspend fun getMetadata(): SessionMetadata?

  /**
   * Helpers for persisting session state.
   */
  companion object {
    /**
     * Serializes and saves the state to a [VirtualFile].
     */
    suspend fun saveToFile(
      virtualFile: VirtualFile,
      state: ChangeReviewState,
      metadata: SessionMetadata,
      ioDispatcher: CoroutineContext = Dispatchers.IO,
    ) {
      // Flows are read once via .value, so the snapshot reflects their values at this moment;
      // later emissions are not persisted until the next save.
      val data = PersistedData(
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
        commits = state.commits,
        modelId = metadata.modelId,
      )
      return saveToFile(virtualFile, data, ioDispatcher)
    }

    /**
     * Serializes and saves the raw data structure to a [VirtualFile].
     */
    internal suspend fun saveToFile(
      virtualFile: VirtualFile,
      data: PersistedData,
      ioDispatcher: CoroutineContext = Dispatchers.IO,
    ) {
      // Encoding goes through JSON first so the element can also be passed to saveJsonToFile
      // directly by callers that already hold one.
      val jsonObject = PersistedData.toJson(data)
      return saveJsonToFile(virtualFile, jsonObject, ioDispatcher)
    }

    /**
     * Saves an already-serialized JSON to a [VirtualFile], skipping the write when the
     * file already holds the same text.
     */
    internal suspend fun saveJsonToFile(
      virtualFile: VirtualFile,
      jsonElement: JsonElement,
      ioDispatcher: CoroutineContext = Dispatchers.IO,
    ) {
      // Encoding, reading and comparing all run on the IO dispatcher; only the actual write enters
      // a write action.
      withContext(ioDispatcher) {
        val jsonText = PersistedData.encodeToString(jsonElement)
        // A failed read (missing or unreadable file) yields null, which never equals the encoded
        // text, so the write still happens instead of the save failing here.
        val currentText = runCatching { virtualFile.readText() }.getOrNull()
        // Skipping identical content avoids a needless write action and the file-change events a
        // write would raise.
        if (jsonText != currentText) {
          // Write in a background write action rather than on the EDT.
          backgroundWriteAction {
            virtualFile.writeText(jsonText)
          }
        }
      }
    }
  }
}

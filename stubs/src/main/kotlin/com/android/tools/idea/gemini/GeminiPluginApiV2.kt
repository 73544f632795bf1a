// Stand-in for the Android IDE's gateway to its AI plug-in (com.android.tools.idea.gemini): the
// interface the IDE calls for one-shot model queries and chat submissions, and the types it passes.
// getInstance() finds the implementation that the plug-in registers on the host's extension point.
package com.android.tools.idea.gemini

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

interface GeminiPluginApiV2 {
  fun isAvailable(): Boolean

  val availability: StateFlow<Boolean>

  /** Sends [prompt] to a model of [modelSlot] and returns its answer, or null if there is none. */
  suspend fun generate(project: Project, prompt: LlmPrompt, modelSlot: LlmModelSlot? = null): String?

  suspend fun submitQueryInEditor(
    project: Project,
    query: String,
    blobs: List<LlmBlob>,
    payloads: List<LlmUserQueryPayload>,
    editorTarget: LlmEditorTarget,
    conversationTarget: LlmConversationTarget,
  ): LlmChatInEditorResult

  suspend fun submitQueryWithPayloadsInToolWindow(
    project: Project,
    query: String,
    blobs: List<LlmBlob>,
    payloads: List<LlmUserQueryPayload>,
    conversationTarget: LlmConversationTarget,
  ): LlmChatInToolWindowResult

  suspend fun submitQueryInToolWindow(
    project: Project,
    query: String,
    blobs: List<LlmBlob>,
    fileReferences: List<Path>,
    conversationTarget: LlmConversationTarget,
  ): LlmChatInToolWindowResult

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<GeminiPluginApiV2> = ExtensionPointName.create("com.android.tools.idea.gemini.geminiPluginApiV2")

    @JvmStatic fun getInstance(): GeminiPluginApiV2 = EP_NAME.extensionList.first()
  }
}

data class LlmPrompt(val messages: List<Message>) {
  data class Message(val role: Role, val text: String)

  enum class Role { SYSTEM, USER, MODEL }
}

enum class LlmModelSlot { FAST, CHAT, THINKING }

class LlmBlob(val data: ByteArray, val mimeType: String)

sealed interface LlmUserQueryPayload {
  data class Reference(val promptString: String, val textRangeStart: Int, val textRangeEnd: Int) : LlmUserQueryPayload
}

sealed interface LlmEditorTarget {
  data object NewTab : LlmEditorTarget

  data class ExistingTab(val editorTabId: String) : LlmEditorTarget
}

sealed interface LlmConversationTarget {
  data object NewConversation : LlmConversationTarget

  data class Existing(val conversationId: String) : LlmConversationTarget
}

enum class LlmFailureReason { NO_MODELS_AVAILABLE }

sealed interface LlmChatInEditorResult {
  data class Success(val conversationId: String, val editorTabId: String) : LlmChatInEditorResult

  data class RequestNotSubmitted(val reason: LlmFailureReason) : LlmChatInEditorResult
}

sealed interface LlmChatInToolWindowResult {
  data class Success(val conversationId: String) : LlmChatInToolWindowResult

  data class RequestNotSubmitted(val reason: LlmFailureReason) : LlmChatInToolWindowResult
}

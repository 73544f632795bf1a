/*
 * Runs the requests of one inline edit panel against a conversation and exposes their progress as
 * state flows for the panel's UI. The selection is read once, when the controller is built.
 * submitRequest creates the conversation on first use and wraps the typed query with the selected
 * and surrounding code. It then launches a coroutine that mirrors the conversation's steps into
 * agentOutput while the query runs. That coroutine's finally block always clears isGenerating and
 * refreshes hasChanges, whether the query ends, fails or is cancelled by stopAgent or by the
 * panel's scope.
 */
package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** What the inline edit gives the model besides the request. */
sealed interface AgentContextElement

/** A piece of text, such as the selected code, named [displayName]. */
data class TextContextElement(val displayName: String, val text: String) : AgentContextElement

/** A file, whose path the model gets. */
data class FileContextElement(val file: VirtualFile) : AgentContextElement

/**
 * The inline edit of [editor]'s selection: the request typed in its panel goes to a conversation on
 * the picked model, with the selected code and the code around it; the answer streams into
 * [agentOutput], and Continue in chat opens the conversation in the chat tool window.
 */
class InlineEditController(
  private val project: Project,
  private val editor: Editor,
  modelSetManagerProvider: () -> ModelSetManager,
  private val scope: CoroutineScope,
  private val onUpdate: () -> Unit,
  private val onClose: () -> Unit,
) {
  /**
   * The private mutable flows are written only by this controller, and the UI reads them through
   * the read-only views below.
   */
  private val _isGenerating = MutableStateFlow(false)
  private val _isTaskCompleted = MutableStateFlow(false)
  private val _hasChanges = MutableStateFlow(false)
  private val _errorMessage = MutableStateFlow<String?>(null)
  private val _continueInChat = MutableStateFlow<String?>(null)
  private val _agentOutput = MutableStateFlow("")

  val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()
  val isTaskCompleted: StateFlow<Boolean> = _isTaskCompleted.asStateFlow()

  /** Whether the agent changed files. */
  val hasChanges: StateFlow<Boolean> = _hasChanges.asStateFlow()
  val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

  /** Why the edit must go on in the chat (the agent waits for the user there); null while it need not. */
  val continueInChat: StateFlow<String?> = _continueInChat.asStateFlow()

  /** The agent's answer to the last request, as markdown. */
  val agentOutput: StateFlow<String> = _agentOutput.asStateFlow()

  /**
   * The text of the query box; submitRequest and openConversationInChatWindow read it trimmed, and
   * setQuery replaces it with the cursor at the end.
   */
  val queryBoxState = TextFieldState()
  val modelPickerController = ModelPickerController(scope, modelSetManagerProvider)

  /**
   * Read once at construction, so later changes to the editor's selection never reach the prompt;
   * it is null when there is no selected code, and then prompts carry only the query.
   */
  private val selection = InlineEditContextExtractor.selectedCode(project, editor)

  val agentContext: List<AgentContextElement> =
    listOfNotNull(
      selection?.let { TextContextElement("Lines ${it.startLine + 1}-${it.endLine + 1}", it.selection) },
      FileDocumentManager.getInstance().getFile(editor.document)?.let(::FileContextElement),
    )

  /** The conversation of the requests, once one was sent. */
  var conversation: Conversation? = null
    private set

  /**
   * The coroutine of the current request, kept so that stopAgent can cancel it.
   */
  private var run: Job? = null

  fun setQuery(query: String) = queryBoxState.setTextAndPlaceCursorAtEnd(query)

  /**
   * Resets the outcome flags before a new request; agentOutput keeps its text.
   */
  fun clearStatus() {
    _errorMessage.value = null
    _continueInChat.value = null
    _isTaskCompleted.value = false
  }

  /** The panel's content changed: its inlay is laid out again. */
  fun requestUpdate() = onUpdate()

  fun openUrl(url: String) = BrowserUtil.browse(url, project)

  fun handleModelPickerEvent(event: ModelPickerEvent) = modelPickerController.handleEvent(event)

  /** Sends the typed request, with the selected code, to the conversation on the picked model. */
  fun submitRequest() {
    // A blank query, or one sent while a request still runs, is ignored.
    val query = queryBoxState.text.toString().trim()
    if (query.isEmpty() || _isGenerating.value) return
    // Without a picked model nothing is sent and only an error is shown.
    val model = modelPickerController.selectedModel.value ?: return run { _errorMessage.value = "No model is available" }
    // The conversation is made on the first request and reused after that, so follow-up requests
    // go on in the same conversation.
    val conversation = conversation ?: ConversationManager.getInstance(project).createConversation().also { conversation = it }
    // The model is set again on every request, so a model picked between requests takes effect,
    // while the run and generation settings stay as they were.
    conversation.configureWith(ModelId.getId(model.config), conversation.runConfig, conversation.generationConfig)
    clearStatus()
    _agentOutput.value = ""
    _isGenerating.value = true
    run =
      scope.launch {
        // Launched as a child of the request's coroutine, so cancelling run ends it too.
        val watcher =
          launch {
            conversation.state.collect { state ->
              val steps = state.trajectory.steps
              // Only the model's answers after the last user query count. Steps [query, answer,
              // query, A, B] have the last query at index 2, so dropping 3 leaves A and B; with no
              // query, indexOfLast gives -1 and every step is kept. Answers without text are
              // skipped.
              val answers = steps.drop(steps.indexOfLast { it is UserQueryStep } + 1).filterIsInstance<ModelResponseStep>()
              _agentOutput.value = answers.mapNotNull { it.text }.joinToString("\n\n")
              _continueInChat.value =
                if (state.metadata.status == ConversationStatus.WAITING_FOR_USER) "The agent waits for your answer in the chat" else null
            }
          }
        try {
          // The request runs in the project's conversations' scope, so it goes on in the chat once the panel closes.
          val text = prompt(query)
          // Awaiting the deferred holds this coroutine until the query ends; cancelling this
          // coroutine stops the wait but not the query, which belongs to the other scope.
          ConversationManager.getInstance(project).coroutineScope.async { conversation.submitUserQuery(text, emptyList(), emptyList()) }.await()
          // The outcome is read from the conversation's status: FAILED shows an error, and any
          // other status marks the task completed.
          if (conversation.metadata.value.status == ConversationStatus.FAILED) _errorMessage.value = "The model could not answer"
          else _isTaskCompleted.value = true
        } catch (e: CancellationException) {
          // Cancellation is rethrown, so a stopped request ends quietly instead of being shown as
          // an error.
          throw e
        } catch (e: Exception) {
          _errorMessage.value = e.message ?: "The request failed"
        } finally {
          // This runs on success, failure and cancellation alike: the watcher stops, hasChanges is
          // read from the conversation's changes, and the panel leaves the generating state.
          watcher.cancel()
          _hasChanges.value = conversation.changes.isNotEmpty
          _isGenerating.value = false
        }
      }
  }

  /** The request, then the selected code and the code around it. */
  private fun prompt(query: String): String {
    // Without a selection the prompt is the bare query.
    val code = selection ?: return query
    // A triple of the surrounding text and its 0-based first and last lines, or null when there is
    // nothing to add.
    val around = InlineEditContextExtractor.surroundingContext(code, editor)
    return buildString {
      append(query)
      // Lines are shown from 1; the project-relative path is used when there is one, else the full
      // path.
      append("\n\nThe selected code, lines ${code.startLine + 1}-${code.endLine + 1} of ${code.projectRelativePath ?: code.path}:\n```\n${code.selection}\n```")
      if (around != null) append("\n\nThe code around it, lines ${around.second + 1}-${around.third + 1}:\n```\n${around.first}\n```")
    }
  }

  /** Stops the running request; [declined] when the user turned down what it asked. */
  fun stopAgent(declined: Boolean) {
    // Both the conversation and the local coroutine are cancelled, since the query itself runs
    // outside run's scope.
    conversation?.cancel()
    run?.cancel()
    // Cleared at once, so the UI leaves the generating state without waiting for the coroutine's
    // finally block.
    _isGenerating.value = false
  }

  /** Stops the request and closes the panel. */
  fun cancel() {
    stopAgent(declined = false)
    onClose()
  }

  /** Opens the conversation (or, before any request, the typed one) in the chat tool window and closes the panel. */
  fun openConversationInChatWindow() {
    val chat = ChatInteractionService.getInstance(project)
    val current = conversation
    // A conversation that is already in use is only opened.
    if (current != null) chat.openConversationInToolWindow(current.id)
    else {
      // Before any request, the typed text is wrapped by prompt with the selected code and sent as
      // a new chat conversation; a blank box sends nothing.
      val query = queryBoxState.text.toString().trim().takeIf { it.isNotEmpty() }?.let(::prompt)
      // It runs in the project's conversations' scope: the panel's own ends as the panel closes.
      if (query != null) ConversationManager.getInstance(project).coroutineScope.launch { chat.submitQueryInToolWindow(query, target = ConversationTarget.NewConversation()) }
    }
    // The panel closes in every case.
    onClose()
  }
}

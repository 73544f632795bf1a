/*
 * Provides the journeys editor for journey files. The provider accepts them while the feature is
 * on and hides the default editor, and each JourneysFileEditor loads the file's text into a view
 * model and shows a Compose panel that calls back into it as listener. Edits go straight to disk:
 * each callback re-reads the file, changes the parsed journey, writes it whole and refreshes the
 * VirtualFile. Runs go either to the agent executor, whose start and finish arrive on the message
 * bus, or to a Gradle device test on the IO dispatcher. All view-model writes happen in the Swing
 * scope, which dispose cancels.
 */
package com.android.studio.ml.journeys

import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.android.studio.ml.journeys.run.GradleJourneysRunToken
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.studio.ml.journeys.view.compose.EditorSchemeStylesResolver
import com.android.studio.ml.journeys.view.compose.JourneyEditor
import com.android.studio.ml.journeys.view.compose.JourneyEditorStyling
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/** Opens journey files in the journeys editor instead of as XML text. */
class JourneysFileEditorProvider : FileEditorProvider, DumbAware {
  /**
   * Both checks run for every file; while journeys are off, journey files open in the default
   * editors.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = JourneyUtils.isJourneysEnabled() && JourneyUtils.isJourneyFile(project, file)

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = JourneysFileEditor(project, file)

  override fun getEditorTypeId(): String = "com.android.studio.ml.journeys.JourneysEditor"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}

/** The journeys editor of [file]: shows the journey, saves each edit to the file, and runs it. */
class JourneysFileEditor(private val project: Project, private val file: VirtualFile) : UserDataHolderBase(), FileEditor, JourneysEditorViewListener {
  /**
   * The SupervisorJob keeps one failed child from cancelling the others. Dispatchers.Swing runs
   * the children on the EDT, where the Compose state is written.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  val model = JourneysEditorViewModel(scope)
  /**
   * Connected with this editor as its parent disposable, so the subscription ends when the editor
   * is disposed.
   */
  private val connection = project.messageBus.connect(this)

  private val component: JComponent =
    StudioBotComposePanel { JourneyEditor(model = model, listener = this, simpleKeymap = SimpleKeyMap(), journeyEditorStyling = JourneyEditorStyling(EditorSchemeStylesResolver)) }

  override fun getFile(): VirtualFile = file

  override fun getComponent(): JComponent = component

  /**
   * Subscribes before the first load. Events for other files are ignored.
   */
  init {
    connection.subscribe(
      JOURNEY_EXECUTION_TOPIC,
      object : JourneyExecutionListener {
        override fun journeyStarted(file: VirtualFile) {
          // Launches into the Swing scope, because the message bus calls listeners on the
          // publisher's thread.
          if (file == this@JourneysFileEditor.file) scope.launch { model.isAgentRunning.value = true }
        }

        override fun journeyFinished(file: VirtualFile, error: Throwable?) {
          if (file == this@JourneysFileEditor.file) scope.launch { model.isAgentRunning.value = false }
        }
      },
    )
    model.load(text())
  }

  /**
   * Reads through java.io rather than the VFS. A missing file reads as empty text, which load
   * shows as an empty file.
   */
  private fun text(): String = File(file.path).takeIf { it.isFile }?.readText().orEmpty()

  private fun save(text: String) {
    // Writes to disk directly, then runs a synchronous, non-recursive refresh so the VirtualFile
    // sees the new content.
    File(file.path).writeText(text)
    file.refresh(false, false)
  }

  /** Changes the journey in the file with [update] and saves it; a file that holds no journey is left as it is. */
  private fun write(update: (JourneyDomElement) -> Unit) {
    // Parses the current disk text, not the model, so each callback writes its own field over what
    // the file holds.
    val journey = JourneyUtils.parse(text()) ?: return
    update(journey)
    save(JourneyUtils.write(journey))
  }

  /**
   * Writes a fresh journey named after the file, then reloads the model from disk so it shows what
   * was saved.
   */
  override fun initializeJourney() {
    save(JourneyUtils.write(JourneyUtils.newJourney(file)))
    model.load(text())
  }

  override fun editorHasFocus(hasFocus: Boolean) {}

  override fun nameTextUpdatedWriteToFile(name: String) = write { it.name = name }

  override fun descriptionTextUpdatedWriteToFile(description: String) = write { it.description = description }

  /**
   * Unlike the name and description callbacks, this one receives no values, so the actions are
   * read from the model.
   */
  override fun actionsUpdatedWriteToFile() = write { journey -> journey.actions = model.actionValueList.map { it.textState.text.toString() } }

  override fun runOnDeviceWithAgent() {
    // The busy flag lasts AGENT_RUN_COOLDOWN_MS whatever the run does; isAgentRunning is set
    // separately by the topic listener.
    model.isAgentRunInCooldown.value = true
    scope.launch {
      delay(AGENT_RUN_COOLDOWN_MS)
      model.isAgentRunInCooldown.value = false
    }
    JourneyAgentExecutor.getInstance().executeFile(project, scope, file)
  }

  override fun runOnDevice() {
    // A device run needs the file's module. Without one, a warning notification is shown and
    // nothing runs.
    val module = ModuleUtilCore.findModuleForFile(file, project)
    if (module == null) {
      NotificationGroupManager.getInstance().getNotificationGroup("Gemini")
        .createNotification(JourneysBundle.message("journeys.editor.run.unavailable"), NotificationType.WARNING)
        .notify(project)
      return
    }
    // Set before the coroutine starts and reset in finally, so the flag clears even when the run
    // throws or is cancelled.
    model.isRunning.value = true
    scope.launch {
      try {
        // The Gradle run returns only when the test run ends, so it runs on the IO dispatcher
        // rather than the EDT.
        withContext(Dispatchers.IO) { GradleJourneysRunToken.run(file, module, model) }
      } finally {
        model.isRunning.value = false
      }
    }
  }

  override fun dispose() {
    // Cancels the coroutines started in this editor's scope; the bus connection goes with the
    // editor as its parent.
    scope.cancel()
  }

  private companion object {
    /** How long the agent button stays busy after a click, before the run reports its start. */
    const val AGENT_RUN_COOLDOWN_MS = 2000L
  }
}

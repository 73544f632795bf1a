/*
 * Hosts the skills management UI as an editor tab. A Compose panel renders the controller's UI
 * state and forwards user events back to the controller. The controller runs its work in a
 * coroutine scope owned by this editor, and that scope is cancelled when the editor is disposed.
 * The controller shows upload and uninstall dialogs through callbacks supplied here.
 */
package com.android.studio.ml.bot.skills.ui.host

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.compose.SkillsPanel
import com.android.studio.ml.bot.skills.ui.controller.SkillPanelController
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class SkillsFileEditor(
  project: Project,
  private val file: SkillsVirtualFile,
) : UserDataHolderBase(),
  FileEditor {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling its siblings; the scope lives
   * until dispose.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * The dialog callbacks return the user's choice to the controller: an upload scope or the
   * selected folder paths.
   */
  private val controller = SkillPanelController(
    project = project,
    scope = coroutineScope,
    showUploadDialog = { uiState ->
      val dialog = UploadSkillDialog(project = project, uiState = uiState)
      dialog.showAndGetScope()
    },
    showUninstallDialog = { uiState ->
      val dialog = UninstallSkillDialog(project = project, uiState = uiState)
      dialog.showAndGetSelectedFolderPaths()
    },
  )

  private val component: JComponent = StudioBotComposePanel {
    val uiState by controller.uiState.collectAsState()
    // remember keeps the same handler reference across recompositions, so SkillsPanel is not
    // handed a new lambda each time.
    val onEvent = remember(controller) { controller::handleEvent }
    SkillsPanel(uiState, onEvent)
  }

  override fun getComponent(): JComponent {
    return component
  }

  override fun getPreferredFocusedComponent(): JComponent {
    return component
  }

  override fun getName(): String = SmlBundle.message("ai.plugin.settings.skills")

  override fun setState(state: FileEditorState) {}

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = true

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  override fun dispose() {
    coroutineScope.cancel()
  }

  override fun getFile(): VirtualFile = file
}

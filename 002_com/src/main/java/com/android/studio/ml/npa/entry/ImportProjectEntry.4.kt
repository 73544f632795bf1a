/*
 * Backs a project-creation chooser entry that keeps lists of attached images and skill directories
 * in one model, with the UI reacting to AI panel, model picker and attachment events. Panel events
 * either start a sign-in coroutine on the UI thread or open a URL in the browser. The two attach
 * buttons open platform file choosers, clear Compose focus, and append the accepted picks to the
 * model's lists. The remove handlers delete entries from those same lists.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

class ImportProjectEntry : ChooseAndroidProjectEntry {

  /**
   * Shared state: the attach buttons add to its imageAttachments and userSkillDirectories, and the
   * remove handlers delete from them.
   */
  private val uiModel = ImportProjectEntryModel()

  private fun handleAiRightPanelEvent(scope: CoroutineScope, event: AiRightPanelEvent) {
    // Only SignIn and OpenUrl are acted on; any other event falls into the empty else branch and
    // is dropped.
    when (event) {
      is AiRightPanelEvent.SignIn -> {
        // The modality state is captured when the event is handled, so the coroutine can run on
        // the EDT while a modal dialog is open instead of waiting for it to close.
        scope.launch(Dispatchers.EDT + ModalityState.current().asContextElement()) {
          currentSessionStateProvider().signIn()
        }
      }
      is AiRightPanelEvent.OpenUrl -> BrowserUtil.browse(event.url)
      else -> {}
    }
  }

  @Composable private fun PathLabel(path: String) = Text(path)

  // Single-line path; records whether the text got cut off by the ellipsis.
  @Composable
  private fun EllipsizedPath(path: String, hasVisualOverflowState: MutableState<Boolean>) {
    // Delegating to the caller's MutableState lets the parent read whether the latest layout cut
    // the path off.
    var hasVisualOverflow by hasVisualOverflowState
    Text(
      path,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      onTextLayout = { layout -> hasVisualOverflow = layout.hasVisualOverflow },
    )
  }

  // --- Handlers ---
  private fun removeImageAttachment(id: String) {
    // Matching by id removes every attachment with that id, and does nothing if none matches.
    uiModel.imageAttachments.removeAll { it.id == id }
  }

  private fun removeSkillDirectory(index: Int) {
    // The index must be within the list, or removeAt throws IndexOutOfBoundsException.
    uiModel.userSkillDirectories.removeAt(index)
  }

  private fun handleModelPickerEvent(modelPickerController: ModelPickerController, event: ModelPickerEvent) {
    modelPickerController.handleEvent(event)
  }

  @Composable
  private fun AttachImagesButton(focusManager: FocusManager) {
    ActionButton(
      onClick = {
        val descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor()
        val imageExtensions = SupportedImageTypes.extensions.toTypedArray()
        val files = FileChooser.chooseFiles(
          descriptor.withExtensionFilter("Image files", *imageExtensions),
          null,
          null
        )
        focusManager.clearFocus()
        val tooLargeFiles = mutableListOf<String>()
        files.forEach { file ->
          if (file.isTooLargeForAttachment()) {
            // Oversized files are collected rather than reported one at a time, so a single dialog
            // names them all. For example, picking three images where two are too large adds one
            // attachment and shows one error listing two names.
            tooLargeFiles.add(file.name)
          } else {
            uiModel.imageAttachments.add(ImageFileAttachment.fromPath(file.toNioPath()))
          }
        }
        if (tooLargeFiles.isNotEmpty()) {
          showAttachmentTooLargeError(null, tooLargeFiles)
        }
      }
    ) {
      Icon(AllIconsKeys.General.Add, contentDescription = null)
    }
  }

  @Composable
  private fun AttachSkillsButton(focusManager: FocusManager) {
    ActionButton(
      onClick = {
        val descriptor = FileChooserDescriptor(false, true, false, false, false, false)
          .withTitle("Select Skills Directory")
        val root = FileChooser.chooseFile(descriptor, null, null)
        focusManager.clearFocus()
        if (root != null) {
          // The chosen file's path is wrapped as a java.io.File for findSkillDirectories.
          val dir = File(root.path)
          val skills = findSkillDirectories(dir)
          if (skills.isNotEmpty()) {
            // The selected root and the skills found under it are stored together as one
            // attachment.
            uiModel.userSkillDirectories.add(UserSkillAttachment(dir, skills))
          } else {
            Messages.showInfoMessage("No skills found in the selected directory.", "Attach Skills")
          }
        }
      }
    ) {
      Icon(AllIconsKeys.General.Add, contentDescription = null)
    }
  }
}

package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.querybox.DragAndDropOverlay
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import icons.SmlIconsCompose
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography

/**
 * Project-chooser entry for importing an existing project. All form state is read from and written
 * back to uiModel, so recomposition follows its changes.
 */
class ImportProjectEntry(
  private val uiModel: ImportProjectEntryModel,
) : ChooseAndroidProjectEntry {

  /**
   * Builds the import form: the folder picker with detection status, three strategy groups, and
   * the instructions editor with its attachments and model picker.
   */
  @Composable
  private fun BoxScope.AndroidProjectEntryDetailsContent(
    focusManager: FocusManager,
    coroutineScope: CoroutineScope,
    editorActionsBringIntoViewRequester: BringIntoViewRequester,
    modelPickerController: ModelPickerController,
    modelPickerUiState: State<ModelPickerUiState>,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      GroupHeader("Project Repository")
      Spacer(modifier = Modifier.height(16.dp))
      Text(getProjectSelectionPromptText(), color = JewelTheme.globalColors.text.info)
      Spacer(modifier = Modifier.height(16.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(
          onClick = {
            val descriptor =
              FileChooserDescriptor(false, true, false, false, false, false).withTitle("Select Project Folder")
            val selectedFolder = FileChooser.chooseFile(descriptor, null, null)
            focusManager.clearFocus()
            if (selectedFolder != null) {
              coroutineScope.launch {
                onProjectFolderPicked(selectedFolder)
              }
            }
          }
        ) {
          Text("Browse...")
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Copied into a local so the null check below can smart-cast it.
        val selectedPath = uiModel.selectedPath
        if (selectedPath == null) {
          Text("No folder selected", color = JewelTheme.globalColors.text.info)
        } else {
          // Keyed on the path, so a new path starts as not overflowing and the tooltip stays off
          // until overflowTooltipText reports that the text no longer fits.
          val hasVisualOverflow = remember(selectedPath) { mutableStateOf(false) }
          // The tooltip only shows the full path when it does not fit.
          Tooltip(
            { pathTooltipText(selectedPath) },
            modifier = Modifier.weight(1f, fill = false),
            enabled = hasVisualOverflow.value,
          ) {
            overflowTooltipText(selectedPath, hasVisualOverflow)
          }
        }
      }
      if (uiModel.selectedPath != null) {
        val currentPath = uiModel.selectedPath
        // Runs when a path first appears and again whenever it changes. It is cancelled when the
        // path becomes null, because this branch then leaves composition.
        LaunchedEffect(currentPath) { detectSelectedProfile() }
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The error appears only after detection has finished without a profile. Before that, a
          // missing profile still reads as "detecting".
          if (uiModel.isDetectingProfile || (!uiModel.isDetectionComplete && uiModel.sourceProfile == null)) {
            Text("Detecting project type...", color = JewelTheme.globalColors.text.info)
          } else if (uiModel.sourceProfile == null) {
            Icon(AllIconsKeys.General.Error, contentDescription = "Error")
            Spacer(modifier = Modifier.width(6.dp))
            val supportedProfiles = getSupportedSourceProfilesText()
            val message = if (uiModel.isFolderEmpty) {
              "Selected folder is empty."
            } else {
              "Invalid folder."
            }

            // With no supported profiles listed, the bare message is used, so the sentence never
            // names an empty project type.
            val errorMessage =
              if (supportedProfiles.isNotEmpty()) {
                "$message Please select a valid $supportedProfiles project."
              } else {
                message
              }
            Text(errorMessage, color = JewelTheme.globalColors.text.error)
          } else {
            Icon(AllIconsKeys.General.InspectionsOK, contentDescription = "Success")
            Spacer(modifier = Modifier.width(6.dp))
            // Reached only when the previous branch found sourceProfile non-null.
            Text("Detected project type: ${uiModel.sourceProfile!!.displayName}", color = JewelTheme.globalColors.text.info)
          }
        }
      }
      Spacer(modifier = Modifier.height(32.dp))
      GroupHeader("Codebase Strategy")
      Spacer(modifier = Modifier.height(8.dp))
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One radio per supported target profile. The selected one is found by equality with
        // uiModel.targetProfile.
        MigrationProfileRegistry.SUPPORTED_TARGET_PROFILES.forEach { profile ->
          RadioButtonRow(profile.uiName, selected = uiModel.targetProfile == profile, onClick = { uiModel.targetProfile = profile })
        }
      }
      Spacer(modifier = Modifier.height(32.dp))
      GroupHeader("Conversion Strategy")
      Spacer(modifier = Modifier.height(8.dp))
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        InteractivityMode.entries.forEach { mode ->
          Column {
            RadioButtonRow(mode.uiName, selected = uiModel.interactivityMode == mode, onClick = { uiModel.interactivityMode = mode })
            Text(mode.uiDescription, modifier = Modifier.padding(start = 28.dp), color = JewelTheme.globalColors.text.info, style = JewelTheme.typography.small)
          }
        }
      }
      Spacer(modifier = Modifier.height(32.dp))
      GroupHeader("Validation Strategy")
      Spacer(modifier = Modifier.height(8.dp))
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ValidationStrategy.entries.forEach { validationStrategy ->
          Column {
            RadioButtonRow(validationStrategy.uiName, selected = uiModel.validationStrategy == validationStrategy, onClick = { uiModel.validationStrategy = validationStrategy })
            Text(validationStrategy.uiDescription, modifier = Modifier.padding(start = 28.dp), color = JewelTheme.globalColors.text.info, style = JewelTheme.typography.small)
          }
        }
      }
      Spacer(modifier = Modifier.height(24.dp))
      Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        val textAreaStyle = JewelTheme.textAreaStyle.colors
        val cornerShape = RoundedCornerShape(4.dp)
        // widthIn after fillMaxWidth caps the editor at 600dp on wide windows.
        Box(
          modifier = Modifier.fillMaxWidth().widthIn(max = 600.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          // Remembered so the same target instance survives recomposition while uiModel and the
          // scope stay the same.
          val dragAndDropTarget = remember(uiModel, coroutineScope) {
              ImportProjectEntryDragAndDropTarget(uiModel, coroutineScope)
          }
          Column(
            modifier =
              Modifier.fillMaxWidth()
                .border(width = 1.dp, color = textAreaStyle.border, shape = cornerShape)
                .background(color = textAreaStyle.background, shape = cornerShape)
                .padding(4.dp)
                .testTag("ImportProjectEditor")
                .onPreviewKeyEvent { handlePreviewKey(coroutineScope, it) }
                .dragAndDropTarget(
                    shouldStartDragAndDrop = { true },
                    target = dragAndDropTarget,
                ),
          ) {
            // The surrounding column draws the border and background of the editor.
            TextArea(
              state = uiModel.customInstructionsState,
              modifier = Modifier.fillMaxWidth().height(118.dp),
              placeholder = {},
              undecorated = true,
            )
            val imageAttachments = uiModel.imageAttachments
            // Remembered so the menu item gets a stable lambda across recompositions.
            val onImagesClick =
              remember(focusManager, uiModel) {
                {
                  val allowMultiple = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor()
                  val types = SupportedImageTypes.extensions.toTypedArray()
                  val result = FileChooser.chooseFiles(
                      allowMultiple.withExtensionFilter("Image files", *types),
                      null,
                      null,
                  )
                  focusManager.clearFocus()
                  // The selection is passed as-is, so an empty result gives an empty list.
                  uiModel.attachImages(result.map { file: VirtualFile -> File(file.path) })
                }
              }
            TextAreaImageAttachments(
              imageAttachments = imageAttachments,
              onRemove = { path -> removeImageAttachment(path) },
            )
            TextAreaSkillAttachments(
              userSkillDirectories = uiModel.userSkillDirectories,
              onRemove = { index -> removeSkillDirectory(index) },
              modifier =
                Modifier.padding(vertical = 4.dp),
            )
            // The requester is attached to the action row so that this row can be scrolled into
            // view on request.
            Row(
              modifier = Modifier.fillMaxWidth().bringIntoViewRequester(editorActionsBringIntoViewRequester),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              val onSkillDirectoriesClick =
                remember(focusManager, uiModel) {
                  {
                    val chooserDescriptor = createSkillDirectoriesChooserDescriptor()
                    val result = FileChooser.chooseFiles(chooserDescriptor, null, null)
                    focusManager.clearFocus()
                    val directories = result.map { file: VirtualFile -> File(file.path) }
                    // The returned list holds the chosen directories in which no skills were
                    // found.
                    val unmatchedDirectories = uiModel.attachSkillDirectories(directories)
                    if (unmatchedDirectories.isNotEmpty()) {
                      val warningMessage =
                        if (result.size == 1) {
                          "No skills found in the selected directory."
                        } else {
                          "No skills found in: ${unmatchedDirectories.joinToString { name: File -> name.skillDirectoryName() }}"
                        }
                      Messages.showInfoMessage(warningMessage, "Attach Skills")
                    }
                  }
                }
              AttachMenu(
                items =
                  listOf(
                    AttachMenuItem(
                      title = "Attach Images",
                      description = "Attach images (PNG, JPEG, WEBP, GIF, max 25MB)",
                      icon = SmlIconsCompose.attachImage,
                      onClick = onImagesClick,
                    ),
                    AttachMenuItem(
                      title = "Attach Skills",
                        description = "Attach custom skills directory containing SKILL.md files",
                        icon = SmlIconsCompose.attach,
                        onClick = onSkillDirectoriesClick,
                    ),
                  )
              )
              // Taking the remaining width pushes the model picker to the end of the row.
              Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                ModelPicker(
                  modelPickerUiState.value,
                  null,
                  onEvent = { event -> handleModelPickerEvent(modelPickerController, event) },
                )
              }
            }
          }
          // Drawn after the editor column, so it sits on top. matchParentSize covers the editor
          // without changing the Box's size.
          DragAndDropOverlay(
            isVisible = uiModel.isShowingDragAndDropUI,
            modifier = Modifier.matchParentSize(),
          )
        }
        if (uiModel.isShowingTip) {
          Spacer(modifier = Modifier.height(16.dp))
          TipsAndTricksBanner(
            modifier = Modifier.fillMaxWidth().widthIn(max = 600.dp),
            onDismiss = { uiModel.tipDismissed() }
          )
        }
      }
    }
  }
}

/*
 * Builds the Compose panel for the import-project entry of the new-project chooser, using Jewel
 * components. The panel reads all its data from the injected ImportProjectEntryModel on each
 * composition, and every control writes its result back to that model. Choosing a folder stores
 * the path on a background thread and then validates it. The status row then shows progress, an
 * error or the detected source type. The strategy, target and instruction controls, the image and
 * skill attachments, and the model picker each feed their own model property or the picker
 * controller.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography

/**
 * The entry keeps no state of its own besides uiModel. The only composable state is the overflow
 * flag remembered per path, so all selections made in the panel can be read back from the model.
 */
class ImportProjectEntry(
  private val uiModel: ImportProjectEntryModel,
) : ChooseAndroidProjectEntry {

  /**
   * Details of the project import entry: the folder picker, the migration and validation
   * strategy choices, the target structure, the custom instructions editor and the model picker.
   */
  @Composable
  private fun BoxScope.ProjectEntryDetails(
    focusManager: FocusManager,
    scope: CoroutineScope,
    editorActionsBringIntoViewRequester: BringIntoViewRequester,
    modelPickerController: ModelPickerController,
    modelPickerUiState: State<ModelPickerUiState>,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      GroupHeader("Project Repository")
      Spacer(Modifier.height(16.dp))
      Text(
        text = getProjectSelectionPromptText(),
        color = JewelTheme.globalColors.text.info
      )
      Spacer(Modifier.height(16.dp))
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // FileChooser.chooseFile opens a modal dialog and returns null when the user cancels, so a
        // cancelled pick leaves the current selection untouched. The descriptor allows exactly one
        // folder and no files or jars. Focus is cleared afterwards so no field keeps focus after
        // the dialog closes.
        OutlinedButton(
          onClick = {
            val command = FileChooserDescriptor(
              /* chooseFiles = */ false,
              /* chooseFolders = */ true,
              /* chooseJars = */ false,
              /* chooseJarsAsFiles = */ false,
              /* chooseJarContents = */ false,
              /* chooseMultiple = */ false
            ).withTitle("Select Project Folder")
            val selectedFolder = FileChooser.chooseFile(command, null, null)
            focusManager.clearFocus(force = false)
            if (selectedFolder != null) {
              // The work moves to Dispatchers.IO so neither call blocks the UI thread.
              // updateSelection runs before runFullValidation, and both get the same path string,
              // so validation checks the folder that was just stored.
              scope.launch {
                withContext(Dispatchers.IO) {
                  val path = selectedFolder.path
                  uiModel.updateSelection(path)
                  uiModel.runFullValidation(path)
                }
              }
            }
          }
        ) {
          Text("Choose folder")
        }
        Spacer(Modifier.width(12.dp))
        val path = uiModel.selectedPath
        if (path == null) {
          Text("No folder selected", color = JewelTheme.globalColors.text.info)
        } else {
          // Keying remember on path resets the flag when another folder is chosen. Without the
          // key, a true value from a long path could enable the tooltip for a short one until the
          // next layout.
          var hasVisualOverflow by remember(path) { mutableStateOf(false) }
          // The full path is only shown as a tooltip when it does not fit.
          Tooltip(
            tooltip = { Text(path) },
            modifier = Modifier.weight(1f, fill = false),
            enabled = hasVisualOverflow
          ) {
            // With one line and ellipsis overflow, the layout result reports hasVisualOverflow
            // only when the path was cut. weight(1f, fill = false) lets the text shrink to the
            // space left in the row without stretching when it fits.
            Text(
              text = path,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              onTextLayout = { hasVisualOverflow = it.hasVisualOverflow }
            )
          }
        }
      }
      if (uiModel.selectedPath != null) {
        // The effect is keyed on the selected path, so picking a new folder cancels the running
        // observeSelectedPath and starts a fresh one. It stays alive only while some path is
        // selected.
        LaunchedEffect(uiModel.selectedPath) { observeSelectedPath() }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          // There are three display states. With isDetectingProfile false, isDetectionComplete
          // false and sourceProfile null, the row still says it is detecting. Once detection is
          // complete with sourceProfile still null, it shows the error. Any non-null profile that
          // is not being detected shows success.
          if (uiModel.isDetectingProfile || (!uiModel.isDetectionComplete && uiModel.sourceProfile == null)) {
            Text(
              text = "Detecting project type...",
              color = JewelTheme.globalColors.text.info
            )
          } else if (uiModel.sourceProfile == null) {
            Icon(AllIconsKeys.General.Error, "Error")
            Spacer(Modifier.width(6.dp))
            val supportedTypes = getSupportedSourceProfilesText()
            // For example, with an empty folder and a supported-types text of "A or B", the
            // message reads "Selected folder is empty. Please select a valid A or B project." If
            // the supported-types text is empty, only the first sentence is shown.
            val errorMessage = if (uiModel.isFolderEmpty) "Selected folder is empty." else "Invalid folder."
            val fullErrorMessage = if (supportedTypes.isNotEmpty()) "$errorMessage Please select a valid $supportedTypes project." else errorMessage
            Text(
              text = fullErrorMessage,
              color = JewelTheme.globalColors.text.error
            )
          } else {
            Icon(AllIconsKeys.General.InspectionsOK, "Success")
            Spacer(Modifier.width(6.dp))
            // This branch is reached only after sourceProfile was seen as non-null by the two
            // checks above, which is what the !! relies on.
            Text(
              text = "Detected project type: ${uiModel.sourceProfile!!.displayName}",
              color = JewelTheme.globalColors.text.info
            )
          }
        }
      }
      Spacer(Modifier.height(32.dp))
      GroupHeader("Migration Strategy")
      Spacer(Modifier.height(8.dp))
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // One radio row is built per InteractivityMode entry, in declaration order. Selecting a
        // row writes the mode into the model, and the selected mark follows by equality with
        // uiModel.interactivityMode. The description is indented 28 dp so it sits under the label
        // rather than the radio circle.
        InteractivityMode.entries.forEach { mode ->
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            RadioButtonRow(
              text = mode.displayName,
              selected = uiModel.interactivityMode == mode,
              onSelect = { uiModel.interactivityMode = mode }
            )
            Text(
              text = mode.description,
              modifier = Modifier.padding(start = 28.dp),
              color = JewelTheme.globalColors.text.info,
              style = JewelTheme.typography.small
            )
          }
        }
      }
      Spacer(Modifier.height(32.dp))
      GroupHeader("Validation Strategy")
      Spacer(Modifier.height(8.dp))
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // This group follows the same pattern as the migration group, but it is bound to
        // uiModel.validationStrategy and lists every ValidationStrategy entry.
        ValidationStrategy.entries.forEach { strategy ->
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            RadioButtonRow(
              text = strategy.displayName,
              selected = uiModel.validationStrategy == strategy,
              onSelect = { uiModel.validationStrategy = strategy }
            )
            Text(
              text = strategy.description,
              modifier = Modifier.padding(start = 28.dp),
              color = JewelTheme.globalColors.text.info,
              style = JewelTheme.typography.small
            )
          }
        }
      }
      // Conditionally show target structures if supported more than 1 structure.
      uiModel.sourceProfile?.supportedTargetProfiles?.let { supportedStructures ->
        if (supportedStructures.size > 1) {
          // The group appears only when a source profile is detected and it lists two or more
          // targets. With zero or one target nothing is drawn, so targetProfile is not changed
          // from this panel.
          Spacer(Modifier.height(32.dp))
          GroupHeader("Target Project Structure")
          Spacer(Modifier.height(8.dp))
          Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
          ) {
            supportedStructures.forEach { structure ->
              Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                RadioButtonRow(
                  text = structure.displayName,
                  selected = uiModel.targetProfile == structure,
                  onSelect = { uiModel.targetProfile = structure }
                )
                Text(
                  text = structure.description,
                  modifier = Modifier.padding(start = 28.dp),
                  color = JewelTheme.globalColors.text.info,
                  style = JewelTheme.typography.small
                )
              }
            }
          }
        }
      }
      Spacer(Modifier.height(24.dp))
      Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
      ) {
        val boxShape = RoundedCornerShape(4.dp)
        // This frame draws the border and background from the text area style around the
        // undecorated TextArea, its attachments and the action row, so they look like one editor.
        // Width is capped at 600 dp. The test tag lets UI tests find the editor.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 600.dp)
            .border(
              1.dp,
              JewelTheme.textAreaStyle.colors.border,
              boxShape
            )
            .background(
              JewelTheme.textAreaStyle.colors.background,
              boxShape
            )
            .padding(4.dp)
            .testTag("ImportProjectEditor"),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // The text is held in customInstructionsState on the model, so typed instructions stay
          // there when the panel recomposes. The height is fixed at 118 dp whatever the content
          // length.
          TextArea(
            state = uiModel.customInstructionsState,
            modifier = Modifier
              .fillMaxWidth()
              .height(118.dp),
            placeholder = {
              Text(
                text =
                  "Add migration instructions (optional).\n\n" +
                    "For example: preserve custom logic, migrate BouncyCastle, or detailed migration steps.",
              )
            },
            undecorated = true
          )
          // Each added path is classified first. UNKNOWN paths are dropped silently. Web resources
          // are stored by URL only. File resources are loaded and scaled inside the callback,
          // before being added.
          TextAreaImageAttachments(
            attachments = uiModel.imageAttachments,
            onAddImage = { attachedPath ->
              when (imageUrlType(attachedPath)) {
                ImageUrlType.UNKNOWN -> {}

                ImageUrlType.WEB_RESOURCE -> {
                  uiModel.imageAttachments.addImage(ImageAttachment(attachedPath, ImageAttachment.Type.WebResource))
                }

                ImageUrlType.FILE_RESOURCE -> {
                  val image = ImageHelper.loadAndScaleImage(attachedPath)
                  uiModel.imageAttachments.addImage(
                    ImageAttachment(image, attachedPath, ImageAttachment.Type.FileResource)
                  )
                }
              }
            }
          )
          // Removal is by position, so the index passed back must match the current order of
          // userSkillDirectories.
          TextAreaSkillAttachments(
            uiModel.userSkillDirectories,
            { index -> uiModel.userSkillDirectories.removeAt(index) },
            Modifier.padding(vertical = 4.dp)
          )
          // The requester comes from the caller, which lets the caller scroll this action row into
          // view, for example when the editor grows or gains focus.
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .bringIntoViewRequester(editorActionsBringIntoViewRequester),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Tooltip(tooltip = { Text(text = "Attach image") }) {
              // Focus is cleared before the model starts the attach flow, so the text area is not
              // left focused behind whatever the model opens.
              IconButton(
                onClick = {
                  focusManager.clearFocus()
                  uiModel.attachImage()
                }
              ) {
                Icon(AllIconsKeys.FileTypes.Image, "Attach image")
              }
            }
            Tooltip(tooltip = { Text(text = "Add skill") }) {
              // This button follows the same focus-then-delegate order, but it calls
              // addSkillDirectory on the model.
              IconButton(
                onClick = {
                  focusManager.clearFocus()
                  uiModel.addSkillDirectory()
                }
              ) {
                Icon(AllIconsKeys.General.Add, "Add skill")
              }
            }
            // The weighted box takes the width left after the two icon buttons, and CenterEnd pins
            // the model picker to the right edge of the editor.
            Box(
              modifier = Modifier
                .weight(1f),
              contentAlignment = Alignment.CenterEnd
            ) {
              // Reading modelPickerUiState.value here recomposes the picker when the controller
              // publishes a new state. Every picker event is forwarded unchanged to the
              // controller.
              ModelPicker(
                modelPickerUiState.value,
                null,
                { modelPickerController.handleModelPickerEvent(it) }
              )
            }
          }
        }
        // The tip banner is shown only while the model reports isShowingTip, and dismissing it is
        // delegated to tipDismissed. It shares the 600 dp cap so it lines up with the editor
        // above.
        if (uiModel.isShowingTip) {
          Spacer(Modifier.height(16.dp))
          TipsAndTricksBanner(
            modifier = Modifier
              .fillMaxWidth()
              .widthIn(max = 600.dp),
            onDismiss = { uiModel.tipDismissed() }
          )
        }
      }
    }
  }
}

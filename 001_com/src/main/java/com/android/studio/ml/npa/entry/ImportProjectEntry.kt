/*
 * Provides the new-project wizard entry that converts an existing non-Android project folder into
 * an Android project. The user picks a folder, a target profile, a pacing mode, a validation
 * strategy and a model, and can add free-text instructions, images and skill directories. All of
 * these choices live in one `ImportProjectEntryModel`, which the composables read and write.
 * `onProceeding` turns that state into template, naming, migration config, prompt, model id and
 * attachment values on `NewProjectModel`, and `onShowing` clears those values first. File-level
 * helpers route dropped or pasted transferables into the same model, trying files, then an image,
 * then text.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.npa.import_.ImportProjectUsageTracker
import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.android.tools.idea.npw.model.MigrationImportConfig
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.LocalSelectionHandler
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.querybox.QueryBoxFileHelper
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.android.studio.ml.bot.ui.compose.timeline.DragAndDropOverlay
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.util.ui.ImageUtil
import icons.SmlIconsCompose
import icons.StudioIconsCompose
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.util.Optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography


/**
 * The constructor defaults take the current authenticator, the onboarding controller and the model
 * providers' extension list. Passing a different `providersProvider` lambda changes which
 * providers the details view reads; the details view calls it only once, under `remember`.
 */
class ImportProjectEntry(
  internal val authenticator: Authenticator = Authenticator.current(),
  internal val onboardingController: StudioModelsOnboardingController = StudioModelsOnboardingController.getInstance(),
  private val providersProvider: () -> List<ModelApiProvider> = { ModelApiProvider.EP_NAME.extensionList },
) : ChooseAndroidProjectEntry {

  // Single source of state shared by the list cell, the details composables, the drag-and-drop and
  // paste helpers, and `onProceeding`.
  val uiModel = ImportProjectEntryModel()

  // Forward navigation needs both a source and a chosen model.
  override val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.sourceProfile != null && uiModel.selectedModel != null
  }

  @Composable
  override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    // Same label and icon whether or not the row is selected; only the highlight flags vary.
    ProjectEntryListCell("Import and Convert…", StudioIconsCompose.StudioBot.GenericAiAction, isSelected, isFocused)
  }

  @Composable
  override fun AndroidProjectEntryDetails() {
    // Keyed on `uiModel`, so `onEntryShown` runs once when the details first enter composition,
    // not on every recomposition.
    LaunchedEffect(uiModel) { uiModel.onEntryShown() }
    // The disposal result comes from `disposeDetails`, so its cleanup runs when the details leave
    // composition.
    DisposableEffect(uiModel) { disposeDetails() }

    val scope = rememberCoroutineScope()
    // The provider list is read once per composition lifetime. Each provider's state flow is then
    // collected, so a change in any provider's model list recomposes this view.
    val providers = remember { providersProvider() }
    val providerStates = providers.map { it.state.collectAsState().value }
    // True as soon as at least one provider reports at least one model.
    val hasAvailableModels = providerStates.any { it.models.isNotEmpty() }

    val sessionState by onboardingController.sessionState.collectAsState()
    // With no models, the selected model is cleared so `canGoForward` turns false. The not-ready
    // panel is shown, and the early return means the picker and the editor are never built.
    if (!hasAvailableModels) {
      LaunchedEffect(hasAvailableModels) { uiModel.selectedModel = null }
      val notReady = sessionState.toNotReadyState()
      val npaOnboardingEnabled = StudioBotFlags.getInstance().isNpaOnboardingEnabled()
      NpaNotReadyPanel(notReady, npaOnboardingEnabled) { event ->
        onNotReadyEvent(scope, event)
      }
      return
    }

    val focusManager = LocalFocusManager.current
    val relocationScrollState = rememberScrollState()
    // Scope the model picker controller runs in.
    val relocationScope = rememberCoroutineScope()
    // Remembered per coroutine scope, and the controller's work runs in that scope. Its initial
    // selection is the id derived from the currently selected model's config, so a previous choice
    // is restored when the details are rebuilt.
    val modelPickerController =
      remember(relocationScope) {
        ModelPickerController(
          project = null,
          scope = relocationScope,
          selectionHandler = LocalSelectionHandler(uiModel.selectedModel?.config?.let { ModelId.getId(it).toString() }),
          settingsProvider = { StudioBotSettings.getInstance() },
          providers = providers,
          modelSetManagerProvider = { ModelSetManager.getInstance() },
          isStandalone = true,
          modelSlot = ModelSlot.Thinking,
        )
      }
    // The picker's effect loop runs in this effect's coroutine. It is cancelled when the
    // controller instance changes or the details leave composition.
    LaunchedEffect(modelPickerController) { modelPickerController.modelPickerEffect(this) }
    CollectSelectedModel(modelPickerController)
    val modelPickerUiState = modelPickerController.uiState.collectAsState()
    val editorActionsBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Images and skill directories are counted together, so adding to either list changes the
    // count.
    val attachmentCount = uiModel.imageAttachments.size + uiModel.userSkillDirectories.size
    // Holds the count from the first composition and keeps it across recompositions. This lets
    // `scrollToNewAttachments` compare it with the current count and use the requester on the
    // editor action row.
    val previousAttachmentCount = remember { mutableIntStateOf(attachmentCount) }
    scrollToNewAttachments(
        attachmentCount,
        editorActionsBringIntoViewRequester,
        previousAttachmentCount,
      )
    // The same scroll state backs the container, so bring-into-view requests from inside the
    // content can scroll it.
    VerticallyScrollableContainer(
      scrollState = relocationScrollState,
      modifier = Modifier.fillMaxSize(),
    ) {
      Box { AndroidProjectEntryDetailsContent(
        focusManager,
        scope,
        editorActionsBringIntoViewRequester,
        modelPickerController,
        modelPickerUiState,
      ) }
    }
  }


  override val entryId: String get() = super.entryId

  // Copies the wizard choices into the project model. It returns before changing anything if no
  // source profile was detected. Once a source exists, the template is set before the path check,
  // so a missing `selectedPath` leaves the new template in place but skips naming, config, prompt,
  // model and attachments.
  override fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) {
    val source = uiModel.sourceProfile ?: return
    val target = uiModel.targetProfile

    // Update selected template in the wizard model
    val selectedTemplate = TemplateResolver.getAllTemplates().find { it.name == target.templateName }
    newProjectModuleModel.newRenderTemplate.setNullableValue(selectedTemplate ?: Template.NoActivity)

    val sourceContext = source.displayName
    val selectedPath = uiModel.selectedPath ?: return

    val localFileSystem = LocalFileSystem.getInstance()
    // If the path is not found in the local file system, the application and package names keep
    // whatever values they already had.
    val sourceVirtualFile = localFileSystem.findFileByPath(selectedPath)

    if (sourceVirtualFile != null) {
      // The profile's project name is preferred over the folder name. If sanitizing leaves only
      // blank text, the default application name is used.
      val rawAppName = source.extractProjectName(sourceVirtualFile) ?: sourceVirtualFile.name
      val appName = NewProjectModel.sanitizeApplicationName(rawAppName)
      model.applicationName.set(appName.ifBlank { "MyApplication" })

      // The package name is changed only when the source profile can extract one.
      source.extractPackageName(sourceVirtualFile)?.let {
        model.packageName.set(it)
      }
    }

    // Pass the migration configuration to the project model
    model.migrationImportConfig.set(Optional.of(
      MigrationImportConfig(
        sourceType = source.projectType,
        targetType = target.projectType,
        importSourcePath = selectedPath
      )
    ))

    // A fixed relative location, independent of `selectedPath`, shown in the display text.
    val relativeSourcePath = ".migration/import/source"
    model.displayText.set(
      "Port $sourceContext project from $relativeSourcePath to ${target.shortDisplayName}")
    val customInstructions = uiModel.customInstructionsState.text.toString()

    // Adds pacing rules on top of the mode's agent description. The guided text uses `trimMargin`,
    // which strips everything up to each `|`, and embeds the source profile's display name.
    val modeSpecificInstructions = when (uiModel.interactivityMode) {
      InteractivityMode.AUTONOMOUS ->
          "IMPORTANT: This is an AUTONOMOUS migration. Your goal is to complete the migration from start to finish with minimal interruptions.\n" +
          "Only stop to ask questions if you encounter a critical blocker that prevents any further progress.\n" +
          "Otherwise, make reasonable architectural decisions based on Android best practices and proceed with the port on autopilot."
      InteractivityMode.GUIDED ->
          """
          |IMPORTANT: This is a GUIDED migration. You must work collaboratively with the user.
          |After completing each significant part of the plan (e.g., after the initial analysis, after porting a specific feature or layer),
          |stop and ask the user for feedback or approval before proceeding to the next step.
          |If you are unsure about a design choice or how to map a specific $sourceContext concept to Android, ask the user for guidance.
          """.trimMargin()
    }

    // Header line, then the mode's agent description, a blank line and the mode-specific block.
    val interactivityInstructions = "Migration Pacing: ${uiModel.interactivityMode.getAgentDisplayName()}\n" +
                                    "${uiModel.interactivityMode.getAgentDisplayDescription()}\n\n" +
                                    modeSpecificInstructions

    // Contains literal prefixes, so like the interactivity block it is never empty after trimming.
    val validationInstructions = "Validation Strategy: ${uiModel.validationStrategy.getAgentDisplayName()}\n" +
                                 uiModel.validationStrategy.getAgentDisplayDescription()

    val migrationAttachmentsDirPath = ".migration/import/attachments"

    // Sections are joined with one blank line, and absent sections are dropped. The pacing and
    // validation sections are always present. For example, with no images and blank custom text
    // the prompt has two sections; with images and custom text it has four, in the order shown.
    val finalPrompt = listOf(
      interactivityInstructions.trim().takeIf { it.isNotEmpty() },
      validationInstructions.trim().takeIf { it.isNotEmpty() },
      if (uiModel.imageAttachments.isNotEmpty()) {
        "I have attached a few representative images in `$migrationAttachmentsDirPath` to assist in the migration (pass this directory to your sub-agents)."
      } else null,
      if (customInstructions.isNotBlank()) {
        "Additional User Instructions:\n$customInstructions".trim()
      } else null
    ).filterNotNull().joinToString("\n\n")

    model.prompt.set(finalPrompt)

    // Extract selected model, image attachments, and skill directories
    val selectedModel = uiModel.selectedModel
    // The model id is written only when the selected model has a config. Otherwise `modelId` keeps
    // its previous value, because `onShowing` does not reset it.
    if (selectedModel != null) {
      selectedModel.config?.let { ModelId.getId(it) }?.let {
        model.modelId.set(it.toString())
      }
    }
    // Only file-backed attachments are passed on. The file system is refreshed first, the
    // query-box helper is the fallback, and attachments that resolve to neither are dropped.
    val validImageAttachments = uiModel.imageAttachments.mapNotNull { attachment ->
      when (attachment) {
        is ImageFileAttachment ->
          localFileSystem.refreshAndFindFileByIoFile(attachment.file) ?:
          QueryBoxFileHelper.getVirtualFile(attachment.file)
        else -> null
      }
    }
    model.imageAttachments.set(validImageAttachments)
    // Skills from all attached directories are flattened. `distinct` removes skills that appear
    // under more than one directory, so the count sent to the tracker matches what the model
    // receives.
    val activeUserSkills = uiModel.userSkillDirectories.flatMap { it.skills }.distinct()
    model.userSkillDirectories.set(activeUserSkills)
    ImportProjectUsageTracker.onWizardProceeding(
      wizardSessionId = uiModel.wizardSessionId,
      interactivityMode = uiModel.interactivityMode,
      validationStrategy = uiModel.validationStrategy,
      hasCustomInstructions = customInstructions.isNotBlank(),
      userSkillCount = activeUserSkills.size,
    )
  }

  // Runs each time the screen is shown. It clears the fields `onProceeding` fills, except the
  // template, application and package names, and the model id.
  override fun onShowing(model: NewProjectModel) {
    // Reset relevant project model fields when this screen is shown
    model.prompt.set("")
    model.imageAttachments.set(listOf())
    model.userSkillDirectories.set(listOf())
    // Clear the migration config
    model.migrationImportConfig.set(Optional.empty())
    ImportProjectUsageTracker.clearPendingWizardSession()
  }

  // State helpers, composable lambdas and event handlers used by the entry's list and details views.

    internal fun setPreviousAttachmentCount(previousAttachmentCount: MutableIntState, count: Int) {
        // Writes through to the state object, so composables reading `intValue` recompose.
        previousAttachmentCount.intValue = count
    }

    private fun isAttachMenuExpanded(isExpanded: MutableState<Boolean>): Boolean = isExpanded.value

    private fun setAttachMenuExpanded(isExpanded: MutableState<Boolean>, expanded: Boolean) {
        isExpanded.value = expanded
    }

    // Lets `DisposableEffect` delegate its cleanup to `ClearInvalidFolderSelectionOnDispose` for
    // this entry.
    private fun DisposableEffectScope.disposeDetails(): DisposableEffectResult = ClearInvalidFolderSelectionOnDispose(this@ImportProjectEntry)

    // Sign-in runs on the EDT with the caller's modality; URLs open in the system browser.
    private fun onNotReadyEvent(scope: CoroutineScope, event: AiRightPanelEvent) {
        when (event) {
            is AiRightPanelEvent.SignIn -> {
                val state = ModalityState.current()
                // Uses the coroutine scope remembered in the details view, so an unfinished
                // sign-in is cancelled if the details leave composition.
                scope.launch(Dispatchers.EDT + state.asContextElement()) { logInAndCompleteOnboarding() }
            }
            is AiRightPanelEvent.OpenUrl -> BrowserUtil.browse(event.url)
            else -> {}
        }
    }

    @Composable
    private fun pathTooltipText(path: String) {
        Text(path)
    }

    // Single-line path that records whether it had to be truncated.
    @Composable
    private fun overflowTooltipText(path: String, hasVisualOverflow: MutableState<Boolean>) {
        Text(
            path,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            onTextLayout = { layout: TextLayoutResult -> hasVisualOverflow.value = layout.hasVisualOverflow },
        )
    }

    // Delegates the check to `canDropOrPaste` on the AWT transferable carried by the drag event.
    private fun acceptsDrop(event: DragAndDropEvent): Boolean = canDropOrPaste(event.awtTransferable)

    private fun removeImageAttachment(id: String) {
        // Removes every attachment whose id equals the argument, so duplicate ids all go together.
        uiModel.imageAttachments.removeAll { attachment: ImageAttachment -> attachment.id == id }
    }

    private fun removeSkillDirectory(index: Int) {
        // The index is the item's position when the chips were rendered by `forEachIndexed`.
        uiModel.userSkillDirectories.removeAt(index)
    }

    // Plain file name, used when listing directories that contain no skills.
    private fun File.skillDirectoryName(): CharSequence = name

    private fun handleModelPickerEvent(modelPickerController: ModelPickerController, event: ModelPickerEvent) {
        modelPickerController.handleEvent(event)
    }


  // Renders, top to bottom: the repository picker with its detection status, the target profile,
  // the pacing mode, the validation strategy, and the instruction editor with attachments, the
  // attach menu and the model picker, plus an optional tip banner.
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
        // The descriptor allows choosing one folder only, with no files or jars. `chooseFile`
        // returns null on cancel, so nothing is launched in that case.
        OutlinedButton(
          onClick = {
            val descriptor =
              FileChooserDescriptor(false, true, false, false, false, false).withTitle("Select Project Folder")
            val selectedFolder = FileChooser.chooseFile(descriptor, null, null)
            focusManager.clearFocus()
            if (selectedFolder != null) {
              coroutineScope.launch {
                // Selection handling is a suspend call, so it runs in the composition's coroutine
                // scope rather than inside the click handler.
                uiModel.onFolderSelected(selectedFolder)
              }
            }
          }
        ) {
          Text("Browse...")
        }
        Spacer(modifier = Modifier.width(12.dp))
        val selectedPath = uiModel.selectedPath
        if (selectedPath == null) {
          Text("No folder selected", color = JewelTheme.globalColors.text.info)
        } else {
          // Keyed on the path, so the overflow flag resets to false when a new folder is chosen,
          // until the next text layout reports overflow.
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
        // Runs again only when the selected path changes, not on every recomposition.
        LaunchedEffect(currentPath) { uiModel.resumeDetectionIfInterrupted() }
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Three cases. "Detecting" shows while detection runs, or before it completes without a
          // profile. An error shows when no profile was found after detection. Otherwise the
          // detected type is shown.
          if (uiModel.isDetectingProfile || (!uiModel.isDetectionComplete && uiModel.sourceProfile == null)) {
            Text("Detecting project type...", color = JewelTheme.globalColors.text.info)
          } else if (uiModel.sourceProfile == null) {
            Icon(AllIconsKeys.General.Error, contentDescription = "Error")
            Spacer(modifier = Modifier.width(6.dp))
            val supportedProfiles = getSupportedSourceProfilesText()
            // An empty folder gets its own message; every other failure shows as an invalid
            // folder.
            val message = if (uiModel.isFolderEmpty) {
              "Selected folder is empty."
            } else {
              "Invalid folder."
            }

            // Adds the supported names when any exist. For example, with two profiles named A and
            // B: "Invalid folder. Please select a valid A or B project."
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
            // Reached only when the previous branch found `sourceProfile` non-null.
            Text("Detected project type: ${uiModel.sourceProfile!!.displayName}", color = JewelTheme.globalColors.text.info)
          }
        }
      }
      Spacer(modifier = Modifier.height(32.dp))
      GroupHeader("Codebase Strategy")
      Spacer(modifier = Modifier.height(8.dp))
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One radio row per supported target, and clicking a row replaces `targetProfile`.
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
            // A 28dp start padding lines the description up under the radio label.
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
        // Reuses the text area's theme colors, so the custom column looks like one text field that
        // holds the attachments and actions.
        val textAreaStyle = JewelTheme.textAreaStyle.colors
        val cornerShape = RoundedCornerShape(4.dp)
        Box(
          modifier = Modifier.fillMaxWidth().widthIn(max = 600.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          // Remembered per model and scope, so the same target is reused across recompositions.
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
                .onPreviewKeyEvent { handlePasteShortcut(it, coroutineScope) }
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
            // Offers multiple image files filtered to the supported extensions. A cancelled dialog
            // yields an empty result, which is passed on as an empty list.
            val onImagesClick: () -> Unit =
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
                  uiModel.attachImages(result.map { file: VirtualFile -> File(file.path) })
                }
              }
            TextAreaImageAttachments(
              attachments = imageAttachments,
              onAttachmentDismissed = { path -> removeImageAttachment(path) },
            )
            TextAreaSkillAttachments(
              skills = uiModel.userSkillDirectories,
              onRemoveSkill = { index -> removeSkillDirectory(index) },
              modifier =
                Modifier.padding(vertical = 4.dp),
            )
            Row(
              modifier = Modifier.fillMaxWidth().bringIntoViewRequester(editorActionsBringIntoViewRequester),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              // Attaches the chosen directories and warns about those where no skills were found.
              // With one directory chosen the message is generic; with several, for example three
              // where one is empty, only that one's name is listed.
              val onSkillDirectoriesClick =
                remember(focusManager, uiModel) {
                  {
                    val chooserDescriptor = createSkillDirectoriesChooserDescriptor()
                    val result = FileChooser.chooseFiles(chooserDescriptor, null, null)
                    focusManager.clearFocus()
                    val directories = result.map { file: VirtualFile -> File(file.path) }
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
                      label = "Attach Images",
                      tooltip = "Attach images (PNG, JPEG, WEBP, GIF, max 25MB)",
                      iconKey = SmlIconsCompose.attachImage,
                      onClick = onImagesClick,
                    ),
                    AttachMenuItem(
                      label = "Attach Skills",
                        tooltip = "Attach custom skills directory containing SKILL.md files",
                        iconKey = SmlIconsCompose.attach,
                        onClick = onSkillDirectoriesClick,
                    ),
                  )
              )
              // Taking the remaining width and aligning to the end pushes the model picker to the
              // right edge of the action row.
              Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                ModelPicker(
                  modelPickerUiState.value,
                  null,
                  onEvent = { event -> handleModelPickerEvent(modelPickerController, event) },
                )
              }
            }
          }
          // Drawn after the editor column and sized to the same box, so it covers the editor while
          // the model says to show it.
          DragAndDropOverlay(
            visible = uiModel.isShowingDragAndDropUI,
            modifier = Modifier.matchParentSize(),
          )
        }
        // Shown only while the model's tip flag is set; closing the tip calls `tipDismissed`.
        if (uiModel.isShowingTip) {
          Spacer(modifier = Modifier.height(16.dp))
          TipsAndTricksBanner(
            modifier = Modifier.fillMaxWidth().widthIn(max = 600.dp),
            onCloseTip = { uiModel.tipDismissed() }
          )
        }
      }
    }
  }


    // One attach-menu entry; `onClick` runs after the menu has closed.
    private data class AttachMenuItem(
        val label: String,
        val tooltip: String,
        val iconKey: IconKey,
        val onClick: () -> Unit,
    )

    /**
     * A chip representing an attached skill in the text area.
     */
    @Composable
    private fun SkillAttachment(
        attachment: UserSkillAttachment,
        onRemove: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        /**
         * The whole chip is a button, and clicking it removes the attachment. The tooltip shows
         * the attachment's content, and the chip's width is capped at 120dp.
         */
        IconActionButton(
            key = AllIconsKeys.FileTypes.Text,
            contentDescription = "Skill file: ${attachment.name}",
            tooltip = { Text(attachment.content) },
            onClick = onRemove,
            iconButtonStyle = IconButtonStyle.GHOST,
            modifier = modifier
                .background(
                    JewelTheme.globalColors.toolwindowBackground,
                    RoundedCornerShape(8.dp)
                )
                .border(
                    width = 1.dp,
                    color = JewelTheme.globalColors.borders.normal,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(start = 8.dp, top = 4.dp, bottom = 4.dp, end = 4.dp)
                .widthIn(max = 120.dp),
            size = 12.dp,
            buttonSize = 18.dp,
            iconOnHoverKey = null,
            drawTrackOnHover = false,
            indication = null,
        )
    }

    /**
     * Popup menu listing the attach actions, each shown with its icon and label
     * and explained by its tooltip. Choosing an item closes the menu first.
     */
    @Composable
    private fun AttachMenu(items: List<AttachMenuItem>) {
        // Expansion state is local to this menu and is not stored in `uiModel`.
        var isExpanded by remember { mutableStateOf(false) }

        Box {
            // The same button both opens and closes the popup.
            IconButton(onClick = { isExpanded = !isExpanded }) {
                Icon(AllIconsKeys.General.Add, contentDescription = "Attach")
            }
            if (isExpanded) {
                PopupMenu(
                    onDismissRequest = {
                        isExpanded = false
                        true
                    },
                    horizontalAlignment = Alignment.Start,
                ) {
                    items.forEach { item ->
                        selectableItem(
                            selected = false,
                            onClick = {
                                isExpanded = false
                                item.onClick()
                            },
                        ) {
                            Tooltip(tooltip = { Text(item.tooltip) }) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(item.iconKey, null, Modifier.size(16.dp))
                                    Text(item.label, style = JewelTheme.typography.medium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Container for skill attachments in the text area.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun TextAreaSkillAttachments(
        skills: List<UserSkillAttachment>,
        onRemoveSkill: (Int) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // `FlowRow` wraps chips onto new lines when they exceed the editor width.
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The removal callback captures the index from this render pass.
            skills.forEachIndexed { index, skill ->
                SkillAttachment(
                    attachment = skill,
                    onRemove = { onRemoveSkill(index) }
                )
            }
        }
    }
}

/**
 * Same string as the test tag on the editor column in the details view.
 */
internal const val IMPORT_PROJECT_EDITOR_TEST_TAG = "ImportProjectEditor"

internal const val IMPORT_PROJECT_ATTACH_BUTTON_TEST_TAG = "ImportProjectAttachButton"

/**
 * Walks the whole tree top-down, including the root, and records the parent of every file named
 * `SKILL.md`. For example, `root/a/SKILL.md` and `root/a/b/SKILL.md` give `[root/a, root/a/b]`.
 * `distinct` drops repeats.
 */
internal fun findSkillDirectories(root: File): List<File> {
  val results = mutableListOf<File>()
  root.walk().forEach { file ->
    if (file.name == "SKILL.md") {
      results.add(file.parentFile)
    }
  }
  return results.distinct()
}

internal fun createSkillDirectoriesChooserDescriptor(): FileChooserDescriptor {
  // Allows several directories to be chosen in one dialog.
  return FileChooserDescriptorFactory.multiDirs()
    .withTitle("Select Skills Directories")
}

/**
 * Builds an English list of profile names. For example: none gives "", one gives "A", two give "A
 * or B", and three give "A, B, or C".
 */
internal fun getSupportedSourceProfilesText(
  profiles: List<SourceMigrationProfile> = MigrationProfileRegistry.SUPPORTED_SOURCE_PROFILES
): String {
  val displayNames = profiles.map { it.displayName }
  return when (displayNames.size) {
    0 -> ""
    1 -> displayNames[0]
    2 -> "${displayNames[0]} or ${displayNames[1]}"
    else -> "${displayNames.dropLast(1).joinToString(", ")}, or ${displayNames.last()}"
  }
}

/**
 * When no profile names exist, a generic sentence is returned instead of one with an empty name in
 * it.
 */
internal fun getProjectSelectionPromptText(
  profiles: List<SourceMigrationProfile> = MigrationProfileRegistry.SUPPORTED_SOURCE_PROFILES
): String {
  val supportedSourceText = getSupportedSourceProfilesText(profiles)
  if (supportedSourceText.isEmpty()) {
    return "Select a valid project directory to migrate to Android using Gemini."
  }
  return "Select a valid $supportedSourceText project directory to migrate to Android using " +
    "Gemini."
}

/**
 * Handlers are tried in order: file list, image, text. `||` stops at the first that returns true.
 * The default scope is a new `Dispatchers.Default` scope per call, not tied to any composition.
 */
internal fun handleTransferable(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
  scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
): Boolean {
  return handleDroppedFiles(transferable, uiModel) ||
    handlePastedImage(transferable, uiModel, scope) ||
    handleDroppedText(transferable, uiModel)
}

/**
 * Returns false when the file-list flavor is absent, when reading it throws, when it is not a
 * list, or when it is empty. Any of these lets the next handler try.
 */
private fun handleDroppedFiles(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
): Boolean {
  if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    return false
  }
  val files = runCatching {
      transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
    }
    .getOrNull()
    .orEmpty()
  if (files.isEmpty()) {
    return false
  }

  // Existing regular files passing the fast image check become image attachments; everything else
  // becomes a skill candidate.
  val (imageFiles, otherFiles) =
    files.partition { it.isFile && QueryBoxFileHelper.isSupportedImageFast(it) }
  uiModel.attachImages(imageFiles)

  // The no-skills popup is shown only when no images were dropped, so a mixed drop that attached
  // images does not also raise a dialog.
  val attachedSkills = attachSkillCandidates(otherFiles, uiModel, imageFiles.isEmpty())
  return imageFiles.isNotEmpty() || attachedSkills
}

/**
 * Only `SKILL.md` files and directories are candidates; other files are ignored. The function
 * returns true whenever there was at least one candidate, even if none of them held skills.
 */
private fun attachSkillCandidates(
  files: List<File>,
  uiModel: ImportProjectEntryModel,
  notifyIfEmpty: Boolean,
): Boolean {
  val candidates = files.filter { (it.isFile && it.name == "SKILL.md") || it.isDirectory }
  if (candidates.isEmpty()) {
    return false
  }
  val dirsWithoutSkills = uiModel.attachSkillDirectories(candidates)
  if (notifyIfEmpty && dirsWithoutSkills.isNotEmpty()) {
    val names = dirsWithoutSkills.joinToString { it.name }
    Messages.showInfoMessage("No skills found in: $names", "Attach Skills")
  }
  return true
}

/** True if the file is larger than 25 MiB. */
internal fun File.isTooLargeForAttachment(): Boolean {
  // 25 × 1,048,576 = 26,214,400 bytes. The comparison is strict, so a file of exactly 25 MiB is
  // not too large.
  return length() > 26_214_400L
}

/**
 * Returns true as soon as an image is read from the clipboard, before any conversion. The
 * conversion runs later on the IO dispatcher, and the job is stored in `lastPastedImageJob`.
 */
private fun handlePastedImage(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
  scope: CoroutineScope,
): Boolean {
  if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
    return false
  }
  val image =
    runCatching { transferable.getTransferData(DataFlavor.imageFlavor) as? Image }.getOrNull()
      ?: return false

  uiModel.lastPastedImageJob =
    scope.launch(Dispatchers.IO) {
      // If conversion fails, the coroutine ends quietly and no attachment is added.
      val blob = runCatching { ImageUtil.toBufferedImage(image).toBlob() }.getOrNull() ?: return@launch
      // The temp file is registered for deletion on exit. The attachment is added back on the main
      // dispatcher.
      val tempFile = FileUtil.createTempFile("pasted_image_", ".png", true)
      tempFile.writeBytes(blob.data)
      withContext(Dispatchers.Main) { uiModel.attachImages(listOf(tempFile)) }
    }
  return true
}

private fun handleDroppedText(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
): Boolean {
  // Blank or unreadable text returns false, which ends `handleTransferable` with nothing handled.
  if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return false
  val text =
    runCatching { transferable.getTransferData(DataFlavor.stringFlavor) as? String }.getOrNull()
  if (text.isNullOrBlank()) return false
  uiModel.customInstructionsState.edit {
    // The cursor target is computed before the replace, from the selection start. For example,
    // with selection 3..7 and text "abc", characters 3–7 are replaced and the cursor lands at 6,
    // right after the insert.
    val cursor = selection.min + text.length
    replace(selection.min, selection.max, text)
    placeCursorBeforeCharAt(cursor)
  }
  return true
}

/**
 * A `SKILL.md` file maps to its parent directory, or to itself when it has no parent. Directories
 * and other files are returned unchanged.
 */
internal fun resolveSkillDirectory(file: File): File =
  if (file.isFile && file.name == "SKILL.md") file.parentFile ?: file else file

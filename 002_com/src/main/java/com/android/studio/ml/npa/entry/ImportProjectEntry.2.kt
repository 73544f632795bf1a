/*
 * Renders, with Compose, the details panel for the import-project entry of the Android project
 * chooser. The composable collects the state of each model API provider. If none is available, it
 * clears the chosen model and shows a not-ready panel. Otherwise it builds a local model picker
 * for the thinking slot, observes it, and tracks how many attachments the editor holds. It then
 * draws the entry's content inside a vertical scroll container. The selected model and the
 * attachments live in uiModel, which the helper calls read and change.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.LocalSelectionHandler
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.controller.ModelSetManager
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Compose-based project entry for importing an Android project.
 *
 * @param onboardingController The bot's onboarding controller
 * @param providersProvider Supplier for model api providers
 */
class ImportProjectEntry(
    private val onboardingController: StudioModelsOnboardingController,
    private val providersProvider: () -> List<ModelApiProvider>,
    val uiModel: ImportProjectEntryModel,
) : ChooseAndroidProjectEntry {

  @Composable
  override fun AndroidProjectEntryDetails() {
    val scope = rememberCoroutineScope()
    // remember calls providersProvider only once for the life of this composition, so the list of
    // providers stays the same across recompositions, and the picker below is given this same
    // list.
    val providers = remember { providersProvider() }
    // The code calls collectAsState once per provider, so any change in a provider's state
    // triggers recomposition. The stable list kept by remember holds the number of these calls
    // fixed between recompositions.
    val providerStates = providers.map { it.state.collectAsState().value }
    val hasAvailableProvider = providerStates.any { it is ModelApiProviderState.Available }
    val modelError = onboardingController.sessionState.collectAsState()

    if (!hasAvailableProvider) {
      // No provider is available: clear the selected model.
      LaunchedEffect(hasAvailableProvider) { uiModel.selectedModel = null }

      NpaNotReadyPanel(
        state = modelError.value.toNotReadyState(),
        showOnboardingButton = StudioBotFlags.getInstance().isNpaOnboardingEnabled,
        onEvent = { onNpaEvent(scope, this, it) },
      )
    } else {
      val focusManager = LocalFocusManager.current
      val scrollState = rememberScrollState()
      val modelPickerScope = rememberCoroutineScope()
      // Keyed on modelPickerScope, so the controller survives recompositions. Its first selection
      // is the id of uiModel.selectedModel's config, or null when no model is chosen.
      val modelPickerController =
        remember(modelPickerScope) {
          ModelPickerController(
            project = null,
            scope = modelPickerScope,
            selectionHandler =
              LocalSelectionHandler(
                uiModel.selectedModel?.config?.let { ModelId.getId(it) }
              ),
            settingsProvider = { StudioBotSettings.getInstance() },
            providers = providers,
            modelSetManagerProvider = { ModelSetManager.getInstance() },
            isModelSelectionLocal = true,
            modelSlot = ModelSlot.Thinking,
          )
        }

      // Keyed on the controller, so observation starts once per controller and is cancelled when
      // this branch leaves composition.
      LaunchedEffect(modelPickerController) {
        observeModelPicker(modelPickerController, this@ImportProjectEntry)
      }

      val uiState = modelPickerController.uiState.collectAsState()
      val editorActionsBringIntoViewRequester = remember { BringIntoViewRequester() }
      val editorAttachmentCount = uiModel.imageAttachments.size + uiModel.userSkillDirectories.size
      // This value starts at the count from the first composition, so a later change, say from 1
      // to 2 attachments, differs from the value handed to syncAttachmentScroll.
      val lastEditorAttachmentCount = remember {
        mutableIntStateOf(editorAttachmentCount)
      }

      // Reruns whenever the sum of image attachments and skill directories changes.
      LaunchedEffect(editorAttachmentCount) {
        syncAttachmentScroll(
          editorAttachmentCount = editorAttachmentCount,
          bringIntoViewRequester = editorActionsBringIntoViewRequester,
          lastEditorAttachmentCount = lastEditorAttachmentCount,
        )
      }

      VerticallyScrollableContainer(
        modifier = Modifier.fillMaxSize(),
        scrollState = scrollState,
      ) {
        // The final argument is the container's own scope, and scope is the outer coroutine scope,
        // not modelPickerScope.
        entryDetailsContent(
          this@ImportProjectEntry,
          focusManager,
          scope,
          editorActionsBringIntoViewRequester,
          modelPickerController,
          uiState,
          this,
        )
      }
    }
  }
}

package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.settings.StudioBotSettings
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

internal class ImportProjectEntry @JvmOverloads constructor(
  private val providersProvider: () -> List<ModelApiProvider> = {
    ModelApiProviderProvider.getInstance().allProviders
  },
) : ChooseAndroidProjectEntry {

  internal val onboardingController = StudioModelsOnboardingController()

  @Composable
  override fun AndroidProjectEntryDetails() {
    LaunchedEffect(uiModel) { uiModel.onEntryShown() }
    DisposableEffect(uiModel) { registerDisposableEffect() }

    val scope = rememberCoroutineScope()
    // Providers are read once per composition lifetime; a later change to the provider list is not
    // picked up here.
    val providers = remember { providersProvider() }
    // Collecting every provider's state recomposes this entry whenever any single provider changes
    // availability.
    val providerStates = providers.map { it.state.collectAsState().value }
    val hasAvailableModels = providerStates.any { it is ModelApiProviderState.Available }

    val sessionState by onboardingController.sessionState.collectAsState()
    if (!hasAvailableModels) {
      // Runs each time this branch is entered, clearing any stale selection so it cannot carry
      // over while nothing is available.
      LaunchedEffect(hasAvailableModels) { uiModel.selectedModel = null }
      val notReady = sessionState.toNotReadyState()
      val npaOnboardingEnabled = StudioBotFlags.getInstance().isNpaOnboardingEnabled()
      NpaNotReadyPanel(notReady, npaOnboardingEnabled) { event ->
        scope.onNotReadyEvent(this, event)
      }
      // Early return: nothing below is composed while no provider is available, so the picker
      // controller and remembered state are discarded and rebuilt once a model appears.
      return
    }

    val focusManager = LocalFocusManager.current
    val relocationScrollState = rememberScrollState()
    // Scope the model picker controller runs in.
    val relocationScope = rememberCoroutineScope()
    val modelPickerController =
      remember(relocationScope) {
        ModelPickerController(
          project = null,
          scope = relocationScope,
          selectionHandler = LocalSelectionHandler(uiModel.selectedModel?.config?.let(ModelId::id)),
          settingsProvider = { StudioBotSettings.getInstance() },
          providers = providers,
          modelSetManagerProvider = { ModelSetManager.getInstance() },
          isStandalone = true,
          modelSlot = ModelSlot.Thinking,
        )
      }
    LaunchedEffect(modelPickerController) { modelPickerController.modelPickerEffect(this) }
    val modelPickerUiState = modelPickerController.uiState.collectAsState()
    val editorActionsBringIntoViewRequester = remember { BringIntoViewRequester() }
    val attachmentCount = uiModel.imageAttachments.size + uiModel.userSkillDirectories.size
    // Starts at the current count, so the first effect run gets equal current and previous values.
    val previousAttachmentCount = remember { mutableIntStateOf(attachmentCount) }
    // Restarts on every count change, e.g. adding one image to two skill directories moves 2 to 3.
    LaunchedEffect(attachmentCount) {
      attachmentCountEffect(
        attachmentCount,
        editorActionsBringIntoViewRequester,
        previousAttachmentCount,
      )
    }
    VerticallyScrollableContainer(
      scrollState = relocationScrollState,
      modifier = Modifier.fillMaxSize(),
    ) {
      detailsContent(
        focusManager,
        scope,
        editorActionsBringIntoViewRequester,
        modelPickerController,
        modelPickerUiState,
        this,
      )
    }
  }

}

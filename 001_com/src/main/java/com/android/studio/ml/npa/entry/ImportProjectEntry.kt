package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import com.android.studio.ml.Authenticator
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.google.studiobot.agentsdk.models.ModelApiProvider
import icons.StudioIconsCompose

/**
 * Default arguments fetch the shared authenticator and controller when the entry is built.
 * Providers are passed as a lambda, so the extension list is read again on each call rather than
 * captured once.
 */
class ImportProjectEntry(
  internal val authenticator: Authenticator = Authenticator.current(),
  internal val onboardingController: StudioModelsOnboardingController = StudioModelsOnboardingController.getInstance(),
  private val providersProvider: () -> List<ModelApiProvider> = { ModelApiProvider.EP_NAME.extensionList },
) : ChooseAndroidProjectEntry {

  val uiModel = ImportProjectEntryModel()

  // Forward navigation needs both a source and a chosen model.
  private val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.sourceProfile != null && uiModel.selectedModel != null
  }

  @Composable
  override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    ProjectEntryListCell("Import and Convert…", StudioIconsCompose.StudioBot.GenericAiAction, isSelected, isFocused)
  }

}

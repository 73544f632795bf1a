package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import com.android.studio.ml.Authenticator
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.google.studiobot.agentsdk.models.ModelApiProvider
import icons.StudioIconsCompose

/**
 * An entry point in project creation wizard for starting an AI-based project migration.
 */
class ImportProjectEntry(
  private val authenticator: Authenticator = Authenticator.current(),
  private val onboardingController: StudioModelsOnboardingController =
    StudioModelsOnboardingController.instance,
  private val providersProvider: () -> List<ModelApiProvider> =
    {
      ModelApiProvider.EP_NAME.extensionList
    },
) : ChooseAndroidProjectEntry {
  /** The UI model for this project entry type. */
  val uiModel = ImportProjectEntryModel()

  // Forward is possible once both a source profile and a model are selected.
  private val canGoForward =
    derivedStateOf {
      // derivedStateOf caches this result and recomputes it only when snapshot state read inside
      // the block changes; a read of plain, non-state fields would never trigger recomputation.
      uiModel.sourceProfile != null && uiModel.selectedModel != null
    }

  @Composable
  override fun AndroidProjectListEntry(
    isSelected: Boolean,
    isFocused: Boolean,
  ) {
    ProjectEntryListCell(
      "Migrate to New Project\u2026",
      StudioIconsCompose.StudioBot.GenericAiAction,
      isSelected,
      isFocused,
    )
  }
}

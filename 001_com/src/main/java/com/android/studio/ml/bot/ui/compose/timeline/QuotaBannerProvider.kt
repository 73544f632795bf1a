/*
 * Turns the stream of active model APIs into a stream of quota banners for the timeline: an error
 * or warning banner for the selected model, or null. Each model API first passes an onEach step
 * that clears stale dismissals, then combine merges it with the two in-memory dismissal sets, so a
 * dismissal re-emits and hides the banner. Banners write into those same sets from their onDismiss
 * callbacks, so the sets are state shared between this flow and the banners it builds.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.modelproviders.gemini.UserTierStatusService
import com.google.studiobot.controller.Banner
import com.google.studiobot.controller.BannerAction
import com.google.studiobot.controller.TimelineBannerProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelQuotaState
import com.google.studiobot.datamodel.models.QuotaUpgradeState
import com.google.studiobot.ui.BannerType
import com.google.studiobot.ui.QuotaBucketUiState
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
* Provides a banner to the StudioBot timeline when the user is close to or has run out of quota.
*/
@StabilityInferred(parameters = 1)
class QuotaBannerProvider : TimelineBannerProvider {

  // Tracks modelIds that the user has manually dismissed. This state is kept in memory only.
  private val dismissedWarnings = MutableStateFlow<Set<String>>(emptySet())
  /**
   * Kept apart from warning dismissals, so dismissing a warning does not hide a later error banner
   * for the same model.
   */
  private val dismissedErrors = MutableStateFlow<Set<String>>(emptySet())

  override fun banner(
    project: Project,
    activeModelApi: Flow<ModelApi>,
  ): Flow<Banner?> {
    // Reset a model's dismiss state once its quota status is no longer the dismissed one.
    val activeModelApiWithDismissReset =
      activeModelApi.onEach { modelApi ->
        val selectedModelId = modelApi?.config?.id ?: return@onEach
        val quotaStatus =
          modelApi.quotaState?.let {
            QuotaBucketUiState.toQuotaUiState(it, modelApi.config.displayName)
          }?.status ?: QuotaBucketUiState.QuotaStatus.DEFAULT

        // Example: a model dismissed at WARNING that moves to ERROR loses its warning dismissal
        // here, so if it drops back to WARNING the warning banner shows again.
        if (quotaStatus != QuotaBucketUiState.QuotaStatus.WARNING) {
          dismissedWarnings.update { it - selectedModelId }
        }
        if (quotaStatus != QuotaBucketUiState.QuotaStatus.ERROR) {
          dismissedErrors.update { it - selectedModelId }
        }
      }

    // Because both sets are StateFlows with an initial value, combine can emit as soon as the
    // first model API arrives, and again whenever either set changes.
    return combine(
      activeModelApiWithDismissReset,
      dismissedWarnings,
      dismissedErrors,
    ) { modelApi, warningDismissedModelIds, errorDismissedModelIds ->
      val selectedModelId = modelApi?.config?.id ?: return@combine null

      // Without quota state no banner is shown, whatever the dismissal sets hold.
      val quotaState = modelApi.quotaState ?: return@combine null

      val quotaUiState = QuotaBucketUiState.toQuotaUiState(quotaState, modelApi.config.displayName)
      val quotaStatus = quotaUiState.status

      when {
        // ERROR state: Show error banner if user hasn't dismissed.
        quotaStatus == QuotaBucketUiState.QuotaStatus.ERROR &&
          !errorDismissedModelIds.contains(selectedModelId) -> {
          createErrorBanner(quotaState)
        }

        // WARNING state: Show warning banner if user hasn't dismissed.
        quotaStatus == QuotaBucketUiState.QuotaStatus.WARNING &&
          !warningDismissedModelIds.contains(selectedModelId) -> {
          createWarningBanner(quotaState, quotaUiState)
        }

        // NORMAL/DEFAULT state or dismissed: No banner.
        else -> null
      }
    }
  }

  /**
   * Without an action URL the banner gets no button; a missing label falls back to the bundled
   * upgrade text.
   */
  private fun getActions(upgradeState: QuotaUpgradeState?): List<BannerAction> {
    val actionUrl = upgradeState?.actionUrl ?: return emptyList()
    val actionLabel =
      upgradeState.actionLabel ?: SmlBundle.message("sml.studiobot.timeline.quota.action.upgrade")
    return listOf(
      BannerAction(
        key = UPGRADE_ACTION,
        statement = actionLabel,
        onActionListener = {
          UserTierStatusService.getInstance()
            .onUpgradeClick(UserTierUpgradeEvent.UpgradeFlow.EXHAUSTIVE_NOTIFICATION, actionUrl)
        },
      )
    )
  }

  private fun createErrorBanner(quotaState: ModelQuotaState): Banner? {
    val modelId = quotaState.modelId
    // An ERROR status with no upgrade state yields null, so no banner appears even though quota is
    // exhausted.
    val upgradeState = quotaState.upgradeState ?: return null
    val errorTitle = SmlBundle.message("sml.studiobot.timeline.statusError.resourceExhausted.title")
    val message = "${errorTitle}\n\n${upgradeState.errorMessage}"
    // The key carries the model id, so banners for different models stay distinct; onDismiss adds
    // that id to the error set, which makes combine emit null.
    return Banner(
      key = "quota-error-$modelId",
      message = message,
      type = BannerType.Error,
      actions = getActions(upgradeState),
      dismissable = true,
      onDismiss = { dismissedErrors.update { it + modelId } },
    )
  }

  private fun createWarningBanner(
    quotaState: ModelQuotaState,
    quotaUiState: QuotaBucketUiState,
  ): Banner? {
    val modelId = quotaState.modelId
    val upgradeState = quotaState.upgradeState ?: return null
    // Format banner: "Title\n\n95% used. Resets in 1 day. Warning message here"
    val resetTime =
      if (quotaUiState.resetText.isBlank()) "" else " ${quotaUiState.resetText}."
    val warningTitle = SmlBundle.message("sml.studiobot.timeline.quota.warning.title")
    // With blank reset text, resetTime is empty and the message reads "usedText. warningMessage"
    // with a single space.
    val message =
      "${warningTitle}\n\n${quotaUiState.usedText}.$resetTime ${upgradeState.warningMessage}"
    return Banner(
      key = "quota-warning-$modelId",
      message = message,
      type = BannerType.Warning,
      actions = getActions(upgradeState),
      dismissable = true,
      onDismiss = { dismissedWarnings.update { it + modelId } },
    )
  }

  companion object {
    private const val UPGRADE_ACTION = "upgrade"
  }
}

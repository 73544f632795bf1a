/*
 * Runs two enterprise post-onboarding checks in order for one license: it syncs admin controls,
 * then fetches the models the license can use. Both calls run on the IO dispatcher, and progress
 * and failure are published through a StateFlow. If the admin-control sync fails, execute stops
 * before fetching models. The loading message is cleared whenever execute ends, but an error stays
 * until reset or the next execute.
 */
package com.android.studio.ml.onboarding.common.cloud

import com.android.studio.ml.backends.baicode.BaicodeFetchModelsService
import com.android.studio.ml.backends.baicode.admincontrols.AdminControlsSyncService
import com.android.studio.ml.bot.configuration.LicenseDetails
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.google.api.services.cloudcode_pa.v1internal.model.FetchAvailableModelsResponse
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Service(Service.Level.APP)
class EnterprisePostOnboardingStepsManager(
  private val adminControlsSyncService: () -> AdminControlsSyncService,
  private val fetchModelsService: () -> BaicodeFetchModelsService,
  private val ioDispatcher: CoroutineDispatcher,
) {

  /**
   * Passes lambdas, so each service instance is looked up only when execute uses it. Callers can
   * supply other services and another dispatcher through the primary constructor.
   */
  @SuppressWarnings("unused")
  constructor() : this(
    adminControlsSyncService = { AdminControlsSyncService.getInstance() },
    fetchModelsService = { BaicodeFetchModelsService.getInstance() },
    ioDispatcher = Dispatchers.IO,
  )

  /**
   * When both fields are null, nothing is running. loadingMessage is non-null while a step runs,
   * and error holds the text of the last failure.
   */
  data class EnterprisePostOnboardingStepsState(
    val error: String? = null,
    val loadingMessage: String? = null,
  )

  private val _state = MutableStateFlow(EnterprisePostOnboardingStepsState())
  val state: StateFlow<EnterprisePostOnboardingStepsState> = _state.asStateFlow()

  fun reset() {
    _state.update { it.copy(error = null, loadingMessage = null) }
  }

  suspend fun execute(
    licenseDetails: LicenseDetails,
  ): Boolean {
    return try {
      // Clears any earlier error and shows the fetching message before the admin-control sync
      // starts.
      _state.update {
        it.copy(
          error = null,
          loadingMessage = OnboardingCommonBundle.message("sml.studiobot.v2.onboarding.admin.controls.fetching"),
        )
      }.also { onboardingState ->
        val adminControlFetchSuccess = withContext(ioDispatcher) {
          adminControlsSyncService().getAdminControlSetting(
            licenseDetails.licenseId,
            licenseDetails.region,
            licenseDetails.tierId,
          )
        }
        if (!adminControlFetchSuccess) {
          _state.update {
            it.copy(error = OnboardingCommonBundle.message("sml.gias.enterprise.admin.controls.error.message"))
          }
          // Returns false from execute itself. The finally block still clears loadingMessage, but
          // the error stays.
          return false
        }
      }

      _state.update {
        it.copy(loadingMessage = OnboardingCommonBundle.message("sml.studiobot.v2.onboarding.models.fetching"))
      }

      val modelsResponse = withContext(ioDispatcher) {
        fetchModelsService().fetchModels(
          licenseDetails.licenseId,
          licenseDetails.region,
          licenseDetails.tierId,
        )
      }
      // A null response also counts as having no models.
      if (!modelsResponse.hasAvailableModels()) {
        _state.update {
          it.copy(error = OnboardingCommonBundle.message("sml.gias.enterprise.models.error.message"))
        }
        return false
      }

      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("Enterprise post onboarding steps failed for license ${licenseDetails.licenseId} region ${licenseDetails.region}", e)
      _state.update {
        // Shows the exception's own message if it has one, otherwise the generic text.
        it.copy(error = e.message ?: OnboardingCommonBundle.message("sml.gias.enterprise.post.steps.error.message"))
      }
      false
    } finally {
      // Runs on every exit, including the early returns and cancellation.
      _state.update { it.copy(loadingMessage = null) }
    }
  }

  // True if any returned model id appears in one of the agent model sort groups.
  private fun FetchAvailableModelsResponse?.hasAvailableModels(): Boolean {
    if (this == null) {
      return false
    }

    // Example: sort groups [a,b] and [c] with model keys {c,d} give true, while keys {d} give
    // false. If agentModelSorts is missing, the set is empty and the result is always false.
    val allowedModelIds = agentModelSorts
      .orEmpty()
      .flatMap { sort -> sort.groups.orEmpty() }
      .flatMap { group -> group.modelIds.orEmpty() }
      .toSet()

    return this.models.orEmpty().keys.orEmpty().any { it in allowedModelIds }
  }

  companion object {
    private val logger = thisLogger()

    fun getInstance(): EnterprisePostOnboardingStepsManager = service()
  }
}

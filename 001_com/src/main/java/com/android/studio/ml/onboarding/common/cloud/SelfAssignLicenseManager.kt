/*
 * Self-assigns a license for a cloud project and region, and reports progress and errors through a
 * state flow that the UI can observe. execute sets a loading message and calls the endpoint on the
 * IO dispatcher. It maps a non-null response to LicenseDetails, and sets an error when the result
 * is null or the call fails. reset clears both state fields.
 */
package com.android.studio.ml.onboarding.common.cloud

import com.android.studio.ml.backends.baicode.BaicodeEndpoint
import com.android.studio.ml.bot.configuration.LicenseDetails
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Service(Service.Level.APP)
internal class SelfAssignLicenseManager(
  private val baicodeEndpoint: () -> BaicodeEndpoint,
  private val ioDispatcher: CoroutineDispatcher,
) {
  /**
   * The no-argument form builds the service with the real endpoint and Dispatchers.IO; the primary
   * constructor lets both be supplied.
   */
  constructor() : this({ BaicodeEndpoint.getInstance() }, Dispatchers.IO)

  data class SelfAssignLicenseState(
    val error: String? = null,
    val loadingMessage: String? = null,
  )

  private val _state = MutableStateFlow(SelfAssignLicenseState())
  val state = _state.asStateFlow()

  fun reset() {
    _state.update { it.copy(error = null, loadingMessage = null) }
  }

  /**
   * Returns null exactly when the call did not yield a license; the error message is then left in
   * state.
   */
  suspend fun execute(projectId: String, region: String): LicenseDetails? {
    // The previous error is cleared here so a retry does not show a stale failure while loading.
    _state.update {
      it.copy(
        error = null,
        loadingMessage = OnboardingCommonBundle.message(
          "sml.studiobot.v2.onboarding.self.assign.api.loading"
        )
      )
    }
    return try {
      val result = withContext(ioDispatcher) {
        baicodeEndpoint().selfAssignLicense(projectId, region)
      }
      if (result != null) {
        LicenseDetails(
          licenseId = result.projectId,
          tierId = result.userTier,
          tierDisplayName = result.tierDisplayName,
          upgradePath = GiasUserTypeFetcherImpl.enterpriseTierUpgradeMsg,
          region = result.location
        )
      } else {
        _state.update {
          it.copy(error = OnboardingCommonBundle.message("sml.gcp.project.selection.error.no.license"))
        }
        null
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("Self assignment of license failed for project $projectId region $region", e)
      _state.update {
        it.copy(
          error = e.message ?: OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
        )
      }
      null
    } finally {
      // Runs on success, null, failure and cancellation alike, so the loading message never
      // outlives the call.
      _state.update { it.copy(loadingMessage = null) }
    }
  }

  companion object {
    fun getInstance(): SelfAssignLicenseManager = service()
    private val logger = thisLogger()
  }
}

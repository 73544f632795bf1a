/*
 * Fetches a licence's models through BaicodeEndpoint and keeps the last successful answer in a
 * state flow. toModelDetailsList maps such an answer into the entries the provider settings use.
 */
package com.android.studio.ml.backends.baicode

import com.android.studio.ml.modelproviders.data.ModelDetails
import com.google.api.services.cloudcode_pa.v1internal.model.FetchAvailableModelsResponse
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The models an enterprise licence offers; the last answer stays in [fetchModelsState]. */
@Service(Service.Level.APP)
class BaicodeFetchModelsService {
  /**
   * Set only on success, so a failed fetch leaves the previous answer in place.
   */
  private val state = MutableStateFlow<FetchAvailableModelsResponse?>(null)
  val fetchModelsState: StateFlow<FetchAvailableModelsResponse?> = state

  /** The licence's models, or null when the backend could not be asked. */
  suspend fun fetchModels(licenseId: String, region: String, tierId: String?): FetchAvailableModelsResponse? =
    try {
      BaicodeEndpoint.getInstance().fetchAvailableModels(licenseId, region, tierId).also { state.value = it }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      thisLogger().warn("Failed to fetch the models of licence $licenseId in $region", e)
      null
    }

  companion object {
    fun getInstance(): BaicodeFetchModelsService = service()
  }
}

/** One model entry per model of the response, named by its display name. */
fun FetchAvailableModelsResponse.toModelDetailsList(): List<ModelDetails> =
  models.orEmpty().map { (id, model) -> ModelDetails(name = model.displayName ?: id, identifier = id) }

/*
 * Supplies the model-provider settings shown to enterprise Gemini users. Applicability and model
 * fetching both read the current user info. fetchModels is passed to the provider info panel as a
 * function reference, so the panel triggers fetching. Default settings are seeded from the fetch
 * service's cached model state. Both dependencies are lambdas that are called on each use and
 * default to the current provider and the shared service instance.
 */
package com.android.studio.ml.backends.baicode.settings

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.backends.baicode.BaicodeFetchModelsService
import com.android.studio.ml.backends.baicode.toModelDetailsList
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.api.services.cloudcode_pa.v1internal.model.FetchAvailableModelsResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import icons.SmlIcons
import javax.swing.Icon

class BaicodeModelProviderSettings(
  private val userInfoProvider: () -> GeminiUserInfoProvider = {
    GeminiUserInfoProvider.current()
  },
  private val fetchModelsService: () -> BaicodeFetchModelsService = {
    BaicodeFetchModelsService.getInstance()
  },
) : ModelProviderSettingsConfiguration {
  override val supportedProviderType: ProviderType = ProviderType.GEMINI_ENTERPRISE_V2

  override val icon: Icon = SmlIcons.Logo

  override fun isApplicable(): Boolean {
    return with(GeminiUserInfo) { userInfoProvider().userInfo.value.isEnterprise() }
  }

  override fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails?,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): BaicodeProviderInfoPanel {
    return BaicodeProviderInfoPanel(
      supportedProviderType,
      disposable,
      getCurrentProvider,
      this::fetchModels,
      project,
    )
  }

  // Each missing precondition returns Result.failure instead of throwing: a non-enterprise user,
  // no licenseId or no region. A null response from the service also becomes a failure.
  override suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>> {
    val userInfo =
      userInfoProvider().userInfo.value as? GeminiUserInfo.Enterprise
        ?: return Result.failure(IllegalStateException("User is not an Enterprise user"))
    val licenseId = userInfo.licenseId ?: return Result.failure(IllegalStateException("No license selected"))
    val region = userInfo.region ?: return Result.failure(IllegalStateException("No region configured"))
    return fetchModelsService()
      .fetchModels(licenseId, region, userInfo.tierId)
      ?.let { Result.success(it.toModelDetailsList()) }
      ?: Result.failure(RuntimeException("Failed to fetch models from server"))
  }

  // Reuses the first provider entry of the matching type, or appends a new "Gemini" entry. When
  // nothing is cached, the provider's model list is cleared.
  override fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {
    val provider: ProviderDetails =
      providerDetails.firstOrNull { it.providerType == supportedProviderType }
        ?: ProviderDetails("Gemini", supportedProviderType).also { providerDetails.add(it) }

    val modelCache: FetchAvailableModelsResponse? = fetchModelsService().fetchModelsState.value
    val modelList = modelCache?.toModelDetailsList() ?: emptyList()
    updateModelList(provider.modelList, modelList)
  }

  /** Replaces the models with the new list, keeping the enabled state of models already known. */
  private fun updateModelList(
      existingModelList: MutableList<ModelDetails>,
      newModelList: List<ModelDetails>
  ) {
    // For example, existing [a(enabled=false)] and new [a, b] give [a(enabled=false), b], where b
    // keeps its own enabled value. Models missing from the new list are dropped. If an identifier
    // appears twice in the existing list, associateBy keeps the last one.
    val existingById = existingModelList.associateBy { it.identifier }
    val updatesList =
        newModelList.map { model ->
          existingById[model.identifier]?.let { existing -> model.copy(enabled = existing.enabled) }
            ?: model
        }
    // Changes the provider's own list in place instead of assigning a new one.
    existingModelList.clear()
    existingModelList.addAll(updatesList)
  }
}

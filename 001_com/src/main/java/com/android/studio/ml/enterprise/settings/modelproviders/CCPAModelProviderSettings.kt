/*
 * Contributes the enterprise Gemini provider to model provider settings. It applies only when the
 * current user info is a business account. It adds a default "Gemini" entry of its type when none
 * exists. It builds an info panel from the GCP project selection, advanced settings and usage
 * tracking components. The user info provider comes from a lambda, so it is looked up on each call
 * rather than fixed at construction.
 */
package com.android.studio.ml.enterprise.settings.modelproviders

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.google.tools.intellij.aiplugin.settings.AdvancedSettingsConfigurableComponent
import com.google.tools.intellij.aiplugin.settings.CCPAProviderInfoPanel
import com.google.tools.intellij.aiplugin.settings.UsageTrackingConfigurableComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import icons.SmlIcons
import javax.swing.Icon

class CCPAModelProviderSettings(
  private val userInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.Companion.current() }
) : ModelProviderSettingsConfiguration {

  override val supportedProviderType: ProviderType = ProviderType.GEMINI_ENTERPRISE
  override val icon: Icon = SmlIcons.Logo

  override fun isApplicable(): Boolean {
    // Reads the flow's current value once, so the result reflects only the state at the moment of
    // the call.
    return with(GeminiUserInfo) { userInfoProvider().userInfo.value.isBusiness() }
  }

  override fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {
    // Example: a list already holding a GEMINI_ENTERPRISE entry is left unchanged, while an empty
    // list gains exactly one entry, so repeated calls never duplicate it.
    if (providerDetails.none { it.providerType == supportedProviderType }) {
      providerDetails.add(ProviderDetails("Gemini", supportedProviderType))
    }
  }

  override fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails?,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable
  ): ModelProviderInfoConfiguration {
    return CCPAProviderInfoPanel(
      supportedProviderType,
      disposable,
      getCurrentProvider,
      listOf(
        AndroidStudioGcpProjectSelectionConfigurableComponent(project, disposable),
        AdvancedSettingsConfigurableComponent(),
        UsageTrackingConfigurableComponent(),
      )
    )
  }
}

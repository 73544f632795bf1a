/*
 * Contract for one provider type, registered as an extension. The companion reads the registered
 * extensions and matches them on supportedProviderType. ModelsConfigurable.reset asks each type
 * whether it is applicable and lets it add default entries. With the defaults, a type adds no
 * entries, lists no models, is never refreshed, passes validation and handles no settings tag.
 */
package com.android.studio.ml.modelproviders.contract

import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * What the model-provider settings page needs to know of one provider type: its form, its default
 * entries, its checks, and how to fetch its models. Registered on [EP_NAME].
 */
interface ModelProviderSettingsConfiguration {
  val supportedProviderType: ProviderType

  val icon: Icon

  /** Whether this type is offered to the current user at all. */
  fun isApplicable(): Boolean = true

  /** Adds the entries this type always has, if they are missing. */
  fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {}

  /** The form that shows and edits the selected provider of this type. */
  fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails?,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): ModelProviderInfoConfiguration

  /** Fetches the models a provider of this type offers now. */
  suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>> =
    Result.failure(UnsupportedOperationException("${supportedProviderType} does not list models"))

  /** Whether the daily refresh should fetch this provider's models. */
  fun shouldRefreshModels(providerDetails: ProviderDetails): Boolean = false

  /** Checks the providers of this type; the first problem is returned with its provider's index. */
  fun doDataValidations(providers: List<ProviderDetails>): ValidationDetails = ValidationDetails.noError()

  /** The settings class saved under the XML tag [tag], if this type saves it. */
  fun canHandleProviderSettingsTag(tag: String): Class<out ProviderSettings>? = null

  companion object {
    /**
     * Exposed as a static field for Java callers.
     */
    @JvmField
    val EP_NAME: ExtensionPointName<ModelProviderSettingsConfiguration> =
      ExtensionPointName.create("com.android.sml.modelProviderSettingsConfiguration")

    /**
     * Read from the extension point at each call, so extensions added or removed later are seen.
     */
    fun modelProviderSettingsConfigurations(): List<ModelProviderSettingsConfiguration> = EP_NAME.extensionList

    /**
     * If two configurations claim the same type, the first one registered wins. When no
     * configuration claims the type, the result is null.
     */
    fun modelProviderSettingsConfigurationForProviderType(providerType: ProviderType): ModelProviderSettingsConfiguration? =
      modelProviderSettingsConfigurations().firstOrNull { it.supportedProviderType == providerType }
  }
}

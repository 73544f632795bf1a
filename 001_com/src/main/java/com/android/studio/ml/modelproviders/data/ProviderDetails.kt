/*
 * Holds one model provider's persisted configuration: its name, type, models and provider-specific
 * settings. The settings object is stored as XML text through ProviderSettingsConverter under the
 * "providerData" tag. Modified checks and apply calls are passed on to that settings object.
 */
package com.android.studio.ml.modelproviders.data

import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Transient

data class ProviderDetails(
  var description: String = "New provider",
  var providerType: ProviderType = ProviderType.NONE,
  var modelList: MutableList<ModelDetails> = mutableListOf(),
  @Deprecated(message = "Don't use. Only for [ModelDataStateManager] data migration")
  var remoteData: ProviderData.RemoteProviderData? = null,
  @Deprecated(message = "Don't use. Only for [ModelDataStateManager] data migration")
  var localData: ProviderData.LocalProviderData? = null,
  @OptionTag(value = "providerData", converter = ProviderSettingsConverter::class)
  var providerData: ProviderSettings? = null,
  var lastUpdatedTimestamp: Long = -1,
  @Deprecated(message = "No longer used in code") var lastUsedTimestamp: Long = -1,
) {

  /**
   * Transient keeps this derived value out of serialized state; because it is just the
   * description, renaming a provider changes its identifier.
   */
  @get:Transient
  val providerUUID: String get() {
    return description
  }

  /**
   * Builds a new instance with a fresh model list of per-element copies; lastUsedTimestamp is not
   * passed, so the copy gets the default -1.
   */
  fun copy(): ProviderDetails {
    return ProviderDetails(
      description = description,
      providerType = providerType,
      modelList = modelList.map { it.copy() }.toMutableList(),
      remoteData = remoteData?.copy(),
      localData = localData?.copy(),
      providerData = providerData?.copy(),
      lastUpdatedTimestamp = lastUpdatedTimestamp,
    )
  }

  /**
   * A provider with no settings object counts as unmodified.
   */
  fun isModified(): Boolean {
    return providerData?.isModified() ?: false
  }

  fun apply() {
    providerData?.apply()
  }

  /**
   * Lower values sort first, for example GEMINI (1) before GEMMA (6); any unlisted type gets 100
   * and sorts after every listed one.
   */
  fun getSortingOrder(): Int =
    when (providerType) {
      ProviderType.GEMINI_FOR_GOOGLE -> 0
      ProviderType.GEMINI -> 1
      ProviderType.GEMINI_CONSUMER -> 2
      ProviderType.GEMINI_ENTERPRISE -> 3
      ProviderType.GEMINI_ENTERPRISE_V2 -> 4
      ProviderType.AI_STUDIO -> 5
      ProviderType.GEMMA -> 6
      else -> 100
    }
}

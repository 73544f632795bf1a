/*
 * Events about model providers; ProviderUpdate carries local and remote provider counts.
 */
package com.android.studio.ml

sealed interface ModelProviderEvent {
  data class ProviderUpdate(
    val numberOfLocalProviders: Int,
    val numberOfRemoteProviders: Int,
  ) : ModelProviderEvent
}

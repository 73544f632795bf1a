/*
 * Stores the registry URL in acp.xml as an application-wide setting. getUrl turns an unset value
 * into an empty string.
 */
package com.google.aiplugin.acp.config

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** Where the ACP registry is fetched from; blank means the public registry. */
@Service(Service.Level.APP)
@State(name = "AcpRegistryUrlSettings", storages = [Storage("acp.xml")])
class AcpRegistryUrlSettings : SimplePersistentStateComponent<AcpRegistryUrlSettings.UrlState>(UrlState()) {
  class UrlState : BaseState() {
    /**
     * The string() delegate holds null until a URL is stored.
     */
    var url by string()
  }

  fun getUrl(): String = state.url.orEmpty()

  companion object {
    fun getInstance(): AcpRegistryUrlSettings = service()
  }
}

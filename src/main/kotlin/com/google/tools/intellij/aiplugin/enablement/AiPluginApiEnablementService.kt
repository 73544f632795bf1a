/*
 * Asks the backend whether the code assist API is on in a Cloud project, and turns it on. Both are
 * empty JSON posts to paths built from the project ID.
 */
package com.google.tools.intellij.aiplugin.enablement

import com.google.api.client.json.GenericJson
import com.google.tools.intellij.aiplugin.postToAiBackend
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the code assist API is enabled in a Cloud project, and enabling it there. */
@Service
class AiPluginApiEnablementService {
  enum class ServiceState { ENABLED, DISABLED }

  suspend fun serviceState(projectId: String): ServiceState {
    val state = postToAiBackend("/v1/projects/$projectId/services:state", GenericJson()).parseAs(GenericJson::class.java)["state"]
    // Any state other than exactly "ENABLED", including a missing field, counts as DISABLED.
    return if (state == ServiceState.ENABLED.name) ServiceState.ENABLED else ServiceState.DISABLED
  }

  suspend fun enableService(projectId: String) {
    // The reply body is ignored; only a failing status, thrown by postToAiBackend, shows that
    // enabling did not happen.
    postToAiBackend("/v1/projects/$projectId/services:enable", GenericJson())
  }

  companion object {
    fun getInstance(): AiPluginApiEnablementService = service()
  }
}

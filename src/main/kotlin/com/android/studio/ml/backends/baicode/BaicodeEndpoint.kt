package com.android.studio.ml.backends.baicode

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.json.GenericJson
import com.google.api.client.json.gson.GsonFactory
import com.google.cloud.businessaicode.License
import com.google.tools.intellij.aiplugin.postToAiBackend
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger

/** The business AI code backend's licence calls, at the address of the code assist backend. */
@Service
class BaicodeEndpoint {
  /** The account's licences; null when the backend refuses to tell (no licence). */
  suspend fun fetchLicenses(): List<License>? =
    refusedAsNull("/v1/licenses:fetch", GenericJson())?.let { body ->
      ArrayList<License>().also { GsonFactory.getDefaultInstance().createJsonParser(body).parseArray(it, License::class.java) }
    }

  /** Assigns the account a licence of [projectId] in [region]; null when the backend refuses. */
  suspend fun selfAssignLicense(projectId: String, region: String): License? =
    refusedAsNull("/v1/licenses:selfAssign", GenericJson().set("projectId", projectId).set("location", region))?.let {
      GsonFactory.getDefaultInstance().fromString(it, License::class.java)
    }

  private suspend fun refusedAsNull(path: String, body: GenericJson): String? =
    try {
      postToAiBackend(path, body).parseAsString()
    } catch (e: GoogleJsonResponseException) {
      if (e.statusCode != 403) throw e
      thisLogger().info("Licence request refused: ${e.details?.message ?: e.statusMessage}")
      null
    }

  companion object {
    fun getInstance(): BaicodeEndpoint = service()
  }
}

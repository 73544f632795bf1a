/*
 * Wraps two transports for the business backend. The gRPC methods build a blocking stub on each
 * use over the AI Code endpoint's authorized channel, so they share its address, TLS choice and
 * OAuth header, and they run on the IO dispatcher. The licence methods post JSON through
 * postToAiBackend and turn a 403 into null. fetchAvailableModels converts the protobuf answer into
 * the REST model type.
 */
package com.android.studio.ml.backends.baicode

import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.json.GenericJson
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.cloudcode_pa.v1internal.model.FetchAvailableModelsResponse
import com.google.cloud.businessaicode.BusinessAiCodeServiceGrpc
import com.google.cloud.businessaicode.FetchAvailableModelsRequest
import com.google.cloud.businessaicode.FetchConfigRequest
import com.google.cloud.businessaicode.FetchConfigResponse
import com.google.cloud.businessaicode.License
import com.google.cloud.businessaicode.SendTelemetryRequest
import com.google.protobuf.util.JsonFormat
import com.google.tools.intellij.aiplugin.postToAiBackend
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The business AI code backend: licence calls at the address of the code assist backend; admin
 * controls, models and telemetry over gRPC at the AI Code backend's address (`-Dsml.backend.address`).
 */
@Service
class BaicodeEndpoint {
  /**
   * Read on each use, so the stub always wraps the endpoint service's current authorized channel.
   */
  private val service get() = BusinessAiCodeServiceGrpc.newBlockingStub(AiCodeEndpoint.getInstance().authorized)

  /** The admin controls of the licence of [projectId] in [location]. */
  suspend fun fetchConfig(projectId: String, location: String, tierId: String?): FetchConfigResponse? = withContext(Dispatchers.IO) {
    // A null tierId is sent as an empty string.
    service.fetchConfig(FetchConfigRequest.newBuilder().setParent(parent(projectId, location)).setUserTier(tierId.orEmpty()).build())
  }

  /** The models the licence of [projectId] in [location] offers. */
  suspend fun fetchAvailableModels(projectId: String, location: String, tierId: String?): FetchAvailableModelsResponse = withContext(Dispatchers.IO) {
    // Bridges the gRPC reply to the REST model type by printing it as JSON and parsing that text.
    val json = JsonFormat.printer().print(
      service.fetchAvailableModels(FetchAvailableModelsRequest.newBuilder().setParent(parent(projectId, location)).setUserTier(tierId.orEmpty()).build())
    )
    GsonFactory.getDefaultInstance().fromString(json, FetchAvailableModelsResponse::class.java)
  }

  suspend fun sendTelemetry(request: SendTelemetryRequest) {
    withContext(Dispatchers.IO) { service.sendTelemetry(request) }
  }

  /**
   * For example, projects/my-proj/locations/us-central1.
   */
  private fun parent(projectId: String, location: String) = "projects/$projectId/locations/$location"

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

  /**
   * Only HTTP 403 becomes null, and it is logged at info level; other HTTP errors and all other
   * exceptions reach the caller.
   */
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

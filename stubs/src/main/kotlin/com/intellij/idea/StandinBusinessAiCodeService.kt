// Stand-in for the maker's business AI code backend (an enterprise licence's admin controls, its
// models and its telemetry), served over gRPC by StandinModelServer on 127.0.0.1. A licence offers
// the server's models (-Dstandin.models), all in one agent group; admin controls are the ones set
// for the licence's project and location (none unless a test sets them); telemetry is kept.
package com.intellij.idea

import com.google.cloud.businessaicode.AdminSetting
import com.google.cloud.businessaicode.BusinessAiCodeServiceGrpc
import com.google.cloud.businessaicode.FetchAvailableModelsRequest
import com.google.cloud.businessaicode.FetchConfigRequest
import com.google.cloud.businessaicode.FetchConfigResponse
import com.google.cloud.businessaicode.SendTelemetryRequest
import com.google.cloud.businessaicode.SendTelemetryResponse
import com.google.protobuf.Struct
import com.google.protobuf.util.JsonFormat
import io.grpc.stub.StreamObserver
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class StandinBusinessAiCodeService(private val models: List<String>) : BusinessAiCodeServiceGrpc.BusinessAiCodeServiceImplBase() {
  /** Admin controls by parent (`projects/P/locations/L`). */
  val adminControls: MutableMap<String, List<AdminSetting>> = ConcurrentHashMap()

  /** The telemetry requests received, in order. */
  val telemetry: MutableList<SendTelemetryRequest> = Collections.synchronizedList(mutableListOf())

  override fun fetchConfig(request: FetchConfigRequest, response: StreamObserver<FetchConfigResponse>) {
    response.onNext(FetchConfigResponse.newBuilder().addAllSettings(adminControls[request.parent].orEmpty()).build())
    response.onCompleted()
  }

  override fun fetchAvailableModels(request: FetchAvailableModelsRequest, response: StreamObserver<Struct>) {
    val json = buildJsonObject {
      putJsonObject("models") { models.forEach { putJsonObject(it) { put("displayName", it) } } }
      putJsonArray("agentModelSorts") {
        add(buildJsonObject { putJsonArray("groups") { add(buildJsonObject { putJsonArray("modelIds") { models.forEach { add(JsonPrimitive(it)) } } }) } })
      }
    }
    response.onNext(Struct.newBuilder().also { JsonFormat.parser().merge(json.toString(), it) }.build())
    response.onCompleted()
  }

  override fun sendTelemetry(request: SendTelemetryRequest, response: StreamObserver<SendTelemetryResponse>) {
    telemetry += request
    response.onNext(SendTelemetryResponse.getDefaultInstance())
    response.onCompleted()
  }
}

// Stand-in for the maker's AI Code backend (the remote chat models, their config and quota, and
// feedback telemetry), served over gRPC by StandinModelServer on 127.0.0.1. It answers by the model
// server's rule, computed from each request: a function call for a `call TOOL {json}` line of the
// newest user message when TOOL is offered, `TOOL returned: ` and the result's first 500 characters
// after a function response, otherwise `Echo: ` and the newest user message. Each signed-in account's
// calls count against -Dstandin.quota=N (no quota without it); a spent quota fails with
// RESOURCE_EXHAUSTED and a rich status carrying the quota's text.
package com.intellij.idea

import com.google.gca.aicode.AiCodeServiceGrpc
import com.google.gca.aicode.Content
import com.google.gca.aicode.FetchConfigRequest
import com.google.gca.aicode.FetchConfigResponse
import com.google.gca.aicode.FinishReason
import com.google.gca.aicode.GenerateContentRequest
import com.google.gca.aicode.GenerateContentResponse
import com.google.gca.aicode.RetrieveUserQuotaRequest
import com.google.gca.aicode.RetrieveUserQuotaResponse
import com.google.gca.aicode.SendTelemetryRequest
import com.google.gca.aicode.SendTelemetryResponse
import com.google.gca.aicode.candidate
import com.google.gca.aicode.content
import com.google.gca.aicode.fetchConfigResponse
import com.google.gca.aicode.functionCall
import com.google.gca.aicode.generateContentResponse
import com.google.gca.aicode.part
import com.google.gca.aicode.quotaBucket
import com.google.gca.aicode.retrieveUserQuotaResponse
import com.google.protobuf.Struct
import com.google.protobuf.util.JsonFormat
import io.grpc.Context
import io.grpc.Contexts
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.Status
import io.grpc.protobuf.StatusProto
import io.grpc.stub.StreamObserver
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The handlers read the account from the call context that authInterceptor fills; a missing or
 * foreign token closes the call as unauthenticated. generateContent counts a call only after the
 * quota check, so with quota 3 the fourth call fails. A text answer streams one chunk per word
 * with its trailing spaces, so "Echo: hi there" goes as three chunks, and only the last carries
 * STOP and usage. Quota buckets give the unused fraction: 1 of 4 calls used gives 0.75. The model
 * is the experience after its first slash, else the first model.
 */
class StandinAiCodeService(
  private val models: List<String>,
  private val quota: Int? = Integer.getInteger("standin.quota"),
) : AiCodeServiceGrpc.AiCodeServiceImplBase() {
  private val calls = ConcurrentHashMap<String, AtomicInteger>()
  private val callIds = AtomicInteger()

  /** The telemetry requests received, in order. */
  val telemetry: MutableList<SendTelemetryRequest> = Collections.synchronizedList(mutableListOf())

  /** Reads the account from the call's OAuth token, which the stand-in sign-in service makes from the email. */
  val authInterceptor = object : ServerInterceptor {
    override fun <Q, R> interceptCall(call: ServerCall<Q, R>, headers: Metadata, next: ServerCallHandler<Q, R>): ServerCall.Listener<Q> {
      val account = headers.get(AUTHORIZATION)?.removePrefix("Bearer ")?.takeIf { it.startsWith(TOKEN_PREFIX) }?.removePrefix(TOKEN_PREFIX)
      if (account == null) {
        call.close(Status.UNAUTHENTICATED.withDescription("Sign in to use the model"), Metadata())
        return object : ServerCall.Listener<Q>() {}
      }
      return Contexts.interceptCall(Context.current().withValue(ACCOUNT, account), call, headers, next)
    }
  }

  override fun generateContent(request: GenerateContentRequest, responses: StreamObserver<GenerateContentResponse>) {
    val used = calls.computeIfAbsent(ACCOUNT.get()) { AtomicInteger() }
    if (quota != null && used.get() >= quota) {
      val status = com.google.rpc.Status.newBuilder().setCode(Status.Code.RESOURCE_EXHAUSTED.value()).setMessage("You have used all of your quota. It resets tomorrow.")
      return responses.onError(StatusProto.toStatusRuntimeException(status.build()))
    }
    used.incrementAndGet()
    val model = request.aicode.experience.substringAfter('/', models.first())
    val answer = answer(request)
    val pieces = if (answer.hasFunctionCall()) listOf(answer) else Regex("\\S+\\s*|\\s+").findAll(answer.text).map { part { text = it.value } }.toList()
    pieces.forEachIndexed { i, piece ->
      responses.onNext(generateContentResponse {
        modelVersion = "models/$model"
        responseId = "response-${callIds.incrementAndGet()}"
        candidates += candidate {
          content = content { role = "model"; parts += piece }
          if (i == pieces.lastIndex) finishReason = FinishReason.STOP
        }
        if (i == pieces.lastIndex) usageMetadata = GenerateContentResponse.UsageMetadata.newBuilder().setPromptTokenCount(1).setCandidatesTokenCount(1).setTotalTokenCount(2).build()
      })
    }
    responses.onCompleted()
  }

  private fun answer(request: GenerateContentRequest): com.google.gca.aicode.Part {
    val newest = request.contentsList.lastOrNull() ?: Content.getDefaultInstance()
    newest.partsList.firstOrNull { it.hasFunctionResponse() }?.functionResponse?.let { response ->
      val fields = response.response.fieldsMap
      val result = (fields["result"] ?: fields["error"])?.stringValue.orEmpty()
      return part { text = "${response.name} returned: ${result.take(500)}" }
    }
    val userText = request.contentsList.lastOrNull { it.role == "user" }?.partsList.orEmpty().filter { it.hasText() }.joinToString("") { it.text }
    val offered = request.toolsList.flatMap { it.functionDeclarationsList }.map { it.name }.toSet()
    for (line in userText.lines()) {
      val match = StandinModelServer.CALL.matchEntire(line.trim()) ?: continue
      val (name, arguments) = match.destructured
      if (name in offered) {
        return part {
          functionCall = functionCall {
            id = "call_${callIds.incrementAndGet()}"
            this.name = name
            args = Struct.newBuilder().also { JsonFormat.parser().merge(arguments.ifBlank { "{}" }, it) }.build()
          }
        }
      }
    }
    return part { text = "Echo: $userText" }
  }

  override fun fetchConfig(request: FetchConfigRequest, response: StreamObserver<FetchConfigResponse>) {
    response.onNext(fetchConfigResponse {
      models.forEach { name ->
        experiences += FetchConfigResponse.Experience.newBuilder().setName("chat_agent/$name")
          .setModel(FetchConfigResponse.Model.newBuilder().setName(name).setModelId(name).setDisplayName(name)).build()
      }
    })
    response.onCompleted()
  }

  override fun retrieveUserQuota(request: RetrieveUserQuotaRequest, response: StreamObserver<RetrieveUserQuotaResponse>) {
    val used = calls[ACCOUNT.get()]?.get() ?: 0
    response.onNext(retrieveUserQuotaResponse {
      if (quota != null) {
        models.forEach { name ->
          buckets += quotaBucket {
            modelId = name
            remainingFraction = if (quota == 0) 0.0 else (quota - used).coerceAtLeast(0).toDouble() / quota
            warningMessage = "You are close to the end of your quota."
            errorMessage = "You have used all of your quota. It resets tomorrow."
          }
        }
      }
    })
    response.onCompleted()
  }

  override fun sendTelemetry(request: SendTelemetryRequest, response: StreamObserver<SendTelemetryResponse>) {
    telemetry += request
    response.onNext(SendTelemetryResponse.getDefaultInstance())
    response.onCompleted()
  }

  companion object {
    /** The stand-in sign-in service's token is this prefix and the account's email. */
    const val TOKEN_PREFIX = "standin-token:"
    private val AUTHORIZATION: Metadata.Key<String> = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)
    private val ACCOUNT: Context.Key<String> = Context.key("account")
  }
}

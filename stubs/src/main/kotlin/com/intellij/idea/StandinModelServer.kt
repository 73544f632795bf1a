// Stand-in for the model servers the plug-in talks to (local Ollama and LM Studio servers, and any
// OpenAI-compatible chat endpoint): one HTTP server on 127.0.0.1 serving the models named by
// -Dstandin.models=a,b (default one model). It answers every chat request by one rule, computed from
// the request: if the newest user message has a line `call TOOL {json}` and TOOL is among the offered
// tools, it calls that tool (its next such line after each result, while there is one); if the newest
// message is a tool result, it answers `TOOL returned: ` and the result's first 500 characters; otherwise
// `Echo: ` and the newest user message. It keeps the chat requests it got, in order. Its images endpoint answers a PNG of the asked size, coloured from the prompt. A gRPC listener on 127.0.0.1 serves the maker's AI Code backend (StandinAiCodeService),
// its business backend (StandinBusinessAiCodeService) and its AIDA client events (StandinAidaService).
package com.intellij.idea

import io.grpc.ServerInterceptors
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.Base64
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import javax.imageio.ImageIO

class StandinModelServer(
  port: Int = Integer.getInteger("standin.modelPort", 0),
  val models: List<String> = System.getProperty("standin.models", "standin-model").split(',').map { it.trim() }.filter { it.isNotEmpty() },
) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val callIds = AtomicInteger()

  /** The chat requests it got, in order. */
  val chatRequests = CopyOnWriteArrayList<JsonObject>()
  val port: Int get() = server.address.port
  val aiCode = StandinAiCodeService(models)
  val business = StandinBusinessAiCodeService(models)
  val aida = StandinAidaService()
  private val grpc = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    .addService(ServerInterceptors.intercept(aiCode, aiCode.authInterceptor))
    .addService(ServerInterceptors.intercept(business, aiCode.authInterceptor))
    .addService(ServerInterceptors.intercept(aida, aiCode.authInterceptor)).build().start()

  /** The gRPC listener's address, as `-Dsml.backend.address` takes it. */
  val backendAddress: String get() = "127.0.0.1:${grpc.port}"

  init {
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-model-server").apply { isDaemon = true } }
    server.createContext("/") { exchange ->
      try {
        route(exchange)
      } catch (e: Exception) {
        respond(exchange, 400, JsonObject(mapOf("error" to JsonPrimitive(e.message ?: e.toString()))))
      } finally {
        exchange.close()
      }
    }
    server.start()
  }

  override fun close() {
    server.stop(0)
    grpc.shutdownNow()
  }

  private fun route(exchange: HttpExchange) {
    val path = exchange.requestURI.path.trimEnd('/')
    when {
      path == "/v1/chat/completions" -> chat(exchange, Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject)
      path == "/v1/images/generations" -> image(exchange, Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject)
      path == "/v1/models" -> respond(exchange, 200, buildJsonObject {
        put("object", "list")
        putJsonArray("data") { models.forEach { add(buildJsonObject { put("id", it); put("object", "model"); put("owned_by", "standin") }) } }
      })
      path == "/api/tags" -> respond(exchange, 200, buildJsonObject { putJsonArray("models") { models.forEach { add(ollamaModel(it, running = false)) } } })
      path == "/api/ps" -> respond(exchange, 200, buildJsonObject { putJsonArray("models") { models.forEach { add(ollamaModel(it, running = true)) } } })
      path == "/api/show" -> {
        val name = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject["name"]?.jsonPrimitive?.content
        if (name !in models) respond(exchange, 404, buildJsonObject { put("error", "model '$name' not found") })
        else respond(exchange, 200, buildJsonObject {
          putJsonObject("model_info") { put("general.architecture", "standin"); put("standin.context_length", CONTEXT_LENGTH) }
          putJsonArray("capabilities") { add(JsonPrimitive("completion")); add(JsonPrimitive("tools")) }
        })
      }
      path == "/api/v0/models" -> respond(exchange, 200, buildJsonObject {
        put("object", "list")
        putJsonArray("data") { models.forEach { add(lmStudioModel(it)) } }
      })
      path.startsWith("/api/v0/models/") -> {
        val id = path.removePrefix("/api/v0/models/")
        if (id in models) respond(exchange, 200, lmStudioModel(id)) else respond(exchange, 404, buildJsonObject { put("error", "Model $id not found") })
      }
      else -> respond(exchange, 404, buildJsonObject { put("error", "No route ${exchange.requestMethod} $path") })
    }
  }

  private fun ollamaModel(name: String, running: Boolean) = buildJsonObject {
    put("name", name)
    put("model", name)
    // Ollama lists the context length of running models only.
    if (running) put("context_length", CONTEXT_LENGTH)
  }

  private fun lmStudioModel(id: String) = buildJsonObject {
    put("id", id)
    put("object", "model")
    put("type", "llm")
    put("max_context_length", CONTEXT_LENGTH)
    putJsonArray("capabilities") { add(JsonPrimitive("tool_use")) }
  }

  /** What the model says: text, or one tool call. */
  private sealed interface Answer {
    data class Text(val text: String) : Answer

    data class ToolCall(val id: String, val name: String, val arguments: String) : Answer
  }

  private fun answer(request: JsonObject): Answer {
    val messages = request["messages"]?.jsonArray.orEmpty().map { it.jsonObject }
    val offered = request["tools"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.content }.toSet()
    val newest = messages.lastOrNull()
    val user = messages.indexOfLast { it.string("role") == "user" }
    val calls = messages.getOrNull(user)?.let(::content).orEmpty().lines().mapNotNull { CALL.matchEntire(it.trim())?.destructured }.filter { it.component1() in offered }
    calls.getOrNull(messages.drop(user + 1).count { it["tool_calls"].let { c -> c is JsonArray && c.isNotEmpty() } })?.let { (name, arguments) ->
      return Answer.ToolCall("call_${callIds.incrementAndGet()}", name, arguments.ifBlank { "{}" })
    }
    if (newest != null && newest.string("role") == "tool") {
      val callId = newest.string("tool_call_id")
      val tool = messages.asReversed().firstNotNullOfOrNull { m ->
        m["tool_calls"]?.takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.string("id") == callId }
      }?.get("function")?.jsonObject?.string("name") ?: "tool"
      return Answer.Text("$tool returned: ${content(newest).take(500)}")
    }
    return Answer.Text("Echo: ${messages.getOrNull(user)?.let(::content).orEmpty()}")
  }

  private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

  /** A message's text, whether its content is a string or a list of parts. */
  private fun content(message: JsonObject): String =
    when (val content = message["content"]) {
      is JsonPrimitive -> if (content.isString) content.content else ""
      is JsonArray -> content.joinToString("") { (it as? JsonObject)?.string("text").orEmpty() }
      else -> ""
    }

  private fun chat(exchange: HttpExchange, request: JsonObject) {
    chatRequests += request
    val model = request.string("model") ?: models.first()
    val answer = answer(request)
    val id = "chatcmpl-${callIds.incrementAndGet()}"
    val created = System.currentTimeMillis() / 1000
    val finishReason = if (answer is Answer.ToolCall) "tool_calls" else "stop"
    val usage = buildJsonObject { put("prompt_tokens", 1); put("completion_tokens", 1); put("total_tokens", 2) }
    if ((request["stream"] as? JsonPrimitive)?.content != "true") {
      respond(exchange, 200, buildJsonObject {
        put("id", id)
        put("object", "chat.completion")
        put("created", created)
        put("model", model)
        putJsonArray("choices") {
          add(buildJsonObject {
            put("index", 0)
            putJsonObject("message") {
              put("role", "assistant")
              when (answer) {
                is Answer.Text -> put("content", answer.text)
                is Answer.ToolCall -> { put("content", JsonNull); put("tool_calls", buildJsonArray { add(toolCallJson(answer, index = null)) }) }
              }
            }
            put("finish_reason", finishReason)
          })
        }
        put("usage", usage)
      })
      return
    }
    exchange.responseHeaders.add("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.responseBody
    fun chunk(delta: JsonObject, finish: String?, withUsage: Boolean = false) {
      val chunk = buildJsonObject {
        put("id", id)
        put("object", "chat.completion.chunk")
        put("created", created)
        put("model", model)
        putJsonArray("choices") {
          add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish?.let(::JsonPrimitive) ?: JsonNull) })
        }
        if (withUsage) put("usage", usage)
      }
      out.write("data: $chunk\n\n".toByteArray())
      out.flush()
    }
    when (answer) {
      is Answer.Text ->
        // The text comes word by word, as a streaming model's would.
        Regex("\\S+\\s*|\\s+").findAll(answer.text).forEachIndexed { i, piece ->
          chunk(buildJsonObject { if (i == 0) put("role", "assistant"); put("content", piece.value) }, null)
        }
      is Answer.ToolCall ->
        chunk(buildJsonObject { put("role", "assistant"); put("tool_calls", buildJsonArray { add(toolCallJson(answer, index = 0)) }) }, null)
    }
    chunk(JsonObject(emptyMap()), finishReason, withUsage = true)
    out.write("data: [DONE]\n\n".toByteArray())
    out.flush()
  }

  /** A PNG of the asked size (`WxH`), filled with a colour computed from the prompt, as the images endpoint answers (base64). */
  private fun image(exchange: HttpExchange, request: JsonObject) {
    val (width, height) = (request.string("size") ?: "256x256").split('x').map { it.toInt() }
    val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    picture.createGraphics().run {
      color = java.awt.Color(request.string("prompt").orEmpty().hashCode() and 0xFFFFFF)
      fillRect(0, 0, width, height)
      dispose()
    }
    val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    respond(exchange, 200, buildJsonObject {
      put("created", System.currentTimeMillis() / 1000)
      putJsonArray("data") { add(buildJsonObject { put("b64_json", Base64.getEncoder().encodeToString(png)) }) }
    })
  }

  private fun toolCallJson(call: Answer.ToolCall, index: Int?): JsonElement = buildJsonObject {
    index?.let { put("index", it) }
    put("id", call.id)
    put("type", "function")
    putJsonObject("function") { put("name", call.name); put("arguments", call.arguments) }
  }

  private fun respond(exchange: HttpExchange, status: Int, body: JsonElement) {
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  companion object {
    internal val CALL = Regex("""call\s+([A-Za-z0-9_.-]+)\s*(\{.*\})?\s*""")
    private const val CONTEXT_LENGTH = 8192
  }
}

// Stand-in for an ACP agent, the outside program (an agent CLI) a user installs and names in the
// local ACP configuration: it speaks the Agent Client Protocol over its standard input and output
// through the same SDK, and answers each prompt by the stand-in model server's rule: "Echo: " and the
// prompt's text. Its sessions offer one config option, "model", of the models named by
// -Dstandin.models (default standin-model). It ends when its input closes.
package com.intellij.idea

import com.agentclientprotocol.agent.Agent
import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.agent.AgentSession
import com.agentclientprotocol.agent.AgentSupport
import com.agentclientprotocol.annotations.UnstableApi
import com.agentclientprotocol.client.ClientInfo
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.Implementation
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.SessionConfigId
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionConfigSelectOption
import com.agentclientprotocol.model.SessionConfigSelectOptions
import com.agentclientprotocol.model.SessionConfigValueId
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.SetSessionConfigOptionResponse
import com.agentclientprotocol.model.StopReason
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.transport.StdioTransport
import com.agentclientprotocol.transport.Transport
import java.io.File
import java.net.URLClassLoader
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonElement

/**
 * main runs the SDK's agent on stdio inside runBlocking and suspends until the transport reports
 * CLOSED, then closes the protocol. commandLine walks the class loader chain upward from this
 * class, taking file URLs before java.class.path; the ordered set drops duplicates. Each session
 * starts on the first listed model. Setting any option other than model, or a model not listed,
 * fails the require. A prompt joins its text blocks with newlines, sends one message chunk and
 * ends the turn.
 */
@OptIn(UnstableApi::class)
object StandinAcpAgent {
  @JvmStatic
  fun main(args: Array<String>) {
    val models = System.getProperty("standin.models", "standin-model").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    runBlocking {
      val transport = StdioTransport(this, Dispatchers.IO, System.`in`.asSource().buffered(), System.out.asSink().buffered(), "standin-acp-agent")
      val protocol = Protocol(this, transport)
      Agent(protocol, Support(models))
      protocol.start()
      transport.state.first { it == Transport.State.CLOSED }
      protocol.close()
    }
  }

  /**
   * The command line that starts this agent with the running JVM, for the local ACP configuration. Its class path is where
   * this class and its libraries were loaded from (the class loaders' URLs), which is not `java.class.path` when a launcher
   * such as Maven's loads the host.
   */
  fun commandLine(): List<String> {
    val paths = LinkedHashSet<String>()
    var loader: ClassLoader? = StandinAcpAgent::class.java.classLoader
    while (loader != null) {
      (loader as? URLClassLoader)?.urLs?.forEach { url -> if (url.protocol == "file") paths += File(url.toURI()).path }
      loader = loader.parent
    }
    paths += System.getProperty("java.class.path").split(File.pathSeparator).filter { it.isNotEmpty() }
    return listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", paths.joinToString(File.pathSeparator), StandinAcpAgent::class.java.name)
  }

  private class Support(private val models: List<String>) : AgentSupport {
    override suspend fun initialize(clientInfo: ClientInfo): AgentInfo =
      AgentInfo(protocolVersion = clientInfo.protocolVersion, implementation = Implementation("standin-acp-agent", "1.0", "Stand-in ACP agent"))

    override suspend fun createSession(sessionParameters: SessionCreationParameters): AgentSession = Session(SessionId(UUID.randomUUID().toString()), models)
  }

  private class Session(override val sessionId: SessionId, private val models: List<String>) : AgentSession {
    @Volatile private var model = models.first()

    override val configOptions: List<SessionConfigOption>
      get() =
        listOf(
          SessionConfigOption.Select(
            SessionConfigId("model"),
            "Model",
            "The model that answers",
            SessionConfigValueId(model),
            SessionConfigSelectOptions.Flat(models.map { SessionConfigSelectOption(SessionConfigValueId(it), it) }),
          )
        )

    override suspend fun setConfigOption(configId: SessionConfigId, value: SessionConfigValueId, _meta: JsonElement?): SetSessionConfigOptionResponse {
      require(configId.value == "model" && value.value in models) { "No option ${configId.value} = ${value.value}" }
      model = value.value
      return SetSessionConfigOptionResponse(configOptions)
    }

    override suspend fun prompt(content: List<ContentBlock>, _meta: JsonElement?): Flow<Event> = flow {
      val text = content.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }
      emit(Event.SessionUpdateEvent(SessionUpdate.AgentMessageChunk(ContentBlock.Text("Echo: $text"))))
      emit(Event.PromptResponseEvent(PromptResponse(StopReason.END_TURN)))
    }
  }
}

/*
 * Starts and manages the project's ACP agent processes. The service keeps one DefaultAcpAgent per
 * agent id, and each agent reads its command from the local ACP configuration when it connects. An
 * agent holds at most one live connection, guarded by a mutex, plus a map of sessions by
 * conversation id. Connecting launches the process, wires its standard streams to an ACP protocol
 * and sends initialize. Disconnect, logout and terminal sign-in all drop the connection and its
 * sessions, so the next call starts the process anew.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.ClientInfo
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.ClientCapabilities
import com.agentclientprotocol.model.FileSystemCapability
import com.agentclientprotocol.model.Implementation
import com.agentclientprotocol.model.LogoutResponse
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.args
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.transport.StdioTransport
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.AcpFailure
import com.google.studiobot.agentsdk.conversations.AcpAgentState
import com.google.studiobot.agentsdk.tools.AuthMethodOption
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.coroutineScope
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/** The ACP agents the conversations of a project talk to: one [AcpAgent] per agent id, configured in the local ACP configuration. */
@Service(Service.Level.PROJECT)
class AcpAgentService(private val project: Project, private val coroutineScope: CoroutineScope) : Disposable {
  private val agents = ConcurrentHashMap<String, DefaultAcpAgent>()

  /**
   * Agents are created once per id and live until the service is disposed; the config lambda reads
   * the registry on each call, so changed settings apply at the next connection.
   */
  fun getAgent(agentId: String): AcpAgent =
    agents.computeIfAbsent(agentId) { id ->
      DefaultAcpAgent(project, id, AcpDialects.resolve(id), coroutineScope) { LocalAcpServerRegistry.getInstance().readConfig().agentServers[id] }
    }

  override fun dispose() {
    // Stops every agent's process and forgets its sessions, without taking the agents' connection
    // locks.
    agents.values.forEach { it.disposeConnection() }
  }

  companion object {
    fun getInstance(project: Project): AcpAgentService = project.service()
  }
}

/**
 * An agent the IDE starts as a process of its own ([LocalAcpAgentConfig]) and talks to over its
 * standard input and output. One connection serves all the project's conversations with it, each
 * in a session of its own.
 */
class DefaultAcpAgent(
  private val project: Project,
  override val agentId: String,
  override val dialect: AcpDialect,
  private val scope: CoroutineScope,
  private val configProvider: () -> LocalAcpAgentConfig?,
) : AcpAgent {
  /**
   * Moves Disconnected, Connecting, then Connected or Failed; every disposal resets it to
   * Disconnected.
   */
  private val _state = MutableStateFlow<AcpAgentState>(AcpAgentState.Disconnected)
  override val state: StateFlow<AcpAgentState> = _state.asStateFlow()
  /**
   * Serializes connecting and disconnecting, so two callers never start two processes for one
   * agent.
   */
  private val connectionLock = Mutex()
  @Volatile private var connection: DefaultAgentConnection? = null
  /** The sessions by conversation id. */
  private val sessions = ConcurrentHashMap<String, ClientSession>()
  /**
   * The running sign-in, kept so that cancelAuth can stop it.
   */
  @Volatile private var authJob: Job? = null

  /**
   * True only while a connection exists whose agent listed at least one auth method.
   */
  override val isAuthAdvertised: Boolean
    get() = connection?.agentInfo?.authMethods.orEmpty().isNotEmpty()

  /** This protocol version has no logout request. */
  override val supportsLogout: Boolean = false

  /**
   * The live connection is reused only when no custom config is given; a custom config always
   * replaces it with a fresh process.
   */
  override suspend fun getOrCreateConnection(customConfig: AcpAgentConfig?): AgentConnection? =
    connectionLock.withLock {
      connection?.takeIf { it.isAlive() && customConfig == null }?.let { return@withLock it }
      // Any dead or replaced connection is disposed first, which also clears every session and
      // sets the state to Disconnected.
      disposeConnection()
      val config = (customConfig ?: configProvider()) as? LocalAcpAgentConfig
      // With no local config, or no command name, there is nothing to start: the result is null
      // and the state stays Disconnected.
      val command = config?.name ?: return@withLock null
      _state.value = AcpAgentState.Connecting
      try {
        connect(config, command).also {
          connection = it
          _state.value = AcpAgentState.Connected(it.agentInfo?.implementation?.name, it.agentInfo?.implementation?.version)
        }
      } catch (e: CancellationException) {
        // A cancelled connect is not a failure: the state returns to Disconnected and the
        // cancellation propagates.
        _state.value = AcpAgentState.Disconnected
        throw e
      } catch (e: Exception) {
        // Any other error is shown in the state as this agent's processError text, then rethrown
        // to the caller.
        _state.value = AcpAgentState.Failed(processError(e).orEmpty())
        throw e
      }
    }

  /** Starts the agent's process and says hello over ACP. */
  private suspend fun connect(config: LocalAcpAgentConfig, command: String): DefaultAgentConnection {
    // The command line is the command, then the configured arguments, then whatever the dialect
    // adds given those arguments.
    val commandLine = listOf(command) + config.args + dialect.launchArgs(config.args)
    val process =
      withContext(Dispatchers.IO) {
        // Runs in the project's base folder when there is one; the dialect's variables are added
        // after the configured ones, so on a shared key the dialect's value wins.
        ProcessBuilder(commandLine).directory(project.basePath?.let(::File)).apply { environment().putAll(config.env + dialect.launchEnv(config.env)) }.start()
      }
    val handler = KillableProcessHandler(process, commandLine.joinToString(" "))
    // Drains the agent's stderr into the log line by line, so the process does not stall on a full
    // pipe.
    scope.launch(Dispatchers.IO) { process.errorStream.bufferedReader().forEachLine { LOG.info("[$agentId] $it") } }
    // The client reads the agent's stdout and writes to its stdin.
    val transport = StdioTransport(scope, Dispatchers.IO, process.inputStream.asSource().buffered(), process.outputStream.asSink().buffered(), "acp-$agentId")
    val protocol = Protocol(scope, transport)
    // An agent that exits ends the protocol, so that no request waits for it.
    scope.launch(Dispatchers.IO) {
      // Blocks an IO thread until the process ends.
      process.onExit().get()
      LOG.info("ACP agent $agentId exited with ${process.exitValue()}")
      runCatching { protocol.close() }
    }
    // Started before the first request, so that the initialize response can be received.
    protocol.start()
    val client = Client(protocol)
    try {
      val info =
        withTimeoutOrNull(INITIALIZE_TIMEOUT_MS) {
          client.initialize(
            ClientInfo(
              capabilities = ClientCapabilities(fs = FileSystemCapability(readTextFile = true, writeTextFile = true), terminal = true),
              implementation = Implementation(CLIENT_NAME, CLIENT_VERSION),
            )
          )
        } ?: error("The ACP agent $agentId did not answer the initialize request in time")
      return DefaultAgentConnection(client, info, config, handler, protocol)
    } catch (e: Throwable) {
      // On any failure, timeout and cancellation included, the protocol is closed and the process
      // killed before rethrowing.
      runCatching { protocol.close() }
      handler.destroyAgentProcess()
      throw e
    }
  }

  override suspend fun disconnect() {
    connectionLock.withLock { disposeConnection() }
  }

  internal fun disposeConnection() {
    // Sessions belong to the connection, so they go with it; a later getOrCreateSession opens new
    // ones.
    sessions.clear()
    connection?.dispose()
    connection = null
    _state.value = AcpAgentState.Disconnected
  }

  override suspend fun getAuthMethods(customConfig: AcpAgentConfig?): List<AuthMethodOption>? =
    try {
      // Starts the agent if needed; the advertised methods pass through the dialect before
      // becoming options, and any failure other than cancellation is logged and gives null.
      getOrCreateConnection(customConfig)?.agentInfo?.authMethods?.let { dialect.authMethods(it) }?.map { it.toOption() }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Cannot get the sign-in methods of $agentId", e)
      null
    }

  /**
   * Signs in with [methodId]: a terminal method runs the agent's login command and starts the agent
   * anew afterwards; any other is the agent's `authenticate` request.
   */
  override suspend fun authenticate(methodId: String?, customConfig: AcpAgentConfig?) {
    // Starts the agent if needed, so that its advertised methods are known.
    val connection = getOrCreateConnection(customConfig) ?: error("The ACP agent $agentId is not configured")
    val advertised = dialect.authMethods(connection.agentInfo?.authMethods)
    // A methodId that is absent or does not resolve falls back to the only advertised method; with
    // none or several, signing in fails.
    val method = (methodId?.let { dialect.resolveAuthMethod(it, advertised) } ?: advertised.singleOrNull()) ?: error("No sign-in method $methodId for $agentId")
    // The sign-in runs as a child job that cancelAuth can cancel, and coroutineScope waits for it
    // to finish or rethrows its failure.
    coroutineScope {
      authJob = launch {
        val baseConfig = connection.config as? LocalAcpAgentConfig
        // The terminal route needs a dialect that supports it, a method with arguments and a local
        // base config; otherwise the request goes to the agent over ACP.
        if (dialect.supportsTerminalAuth && method.args != null && baseConfig != null) {
          val login = dialect.terminalAuthConfig(baseConfig, method)
          withContext(Dispatchers.IO) {
            // The login process shares the IDE's standard streams and gets the login config's
            // variables on top of the inherited environment.
            val process = ProcessBuilder(listOfNotNull(login.name) + login.args).inheritIO().apply { environment().putAll(login.env) }.start()
            try {
              // Fails when login takes over ten minutes or exits non-zero; the finally stops a
              // process still running after the timeout.
              check(process.waitFor(AUTH_TIMEOUT_MINUTES, TimeUnit.MINUTES) && process.exitValue() == 0) { "Signing in to $agentId failed" }
            } finally {
              process.destroy()
            }
          }
          // Drops the connection, so the next call starts the agent afresh.
          disconnect()
        } else {
          connection.authHandler.authenticate(connection.client, method.id.value)
        }
      }
    }
    authJob = null
  }

  override fun cancelAuth() {
    authJob?.cancel()
  }

  /** Clears the agent's own sign-in and stops it; this protocol version has no logout request, so there is no response. */
  override suspend fun logout(customConfig: AcpAgentConfig?): LogoutResponse? {
    // Needs no connection: the dialect clears the sign-in from the config's environment alone, or
    // from an empty one when there is no local config.
    val config = (customConfig ?: configProvider()) as? LocalAcpAgentConfig
    dialect.onLogout(config?.env.orEmpty())
    disconnect()
    return null
  }

  override suspend fun getOrCreateSession(
    conversationId: String,
    sessionId: String?,
    params: SessionCreationParameters,
    clientOperations: ClientSessionOperations,
  ): ClientSession? {
    // A conversation keeps its first session until it is closed or the connection goes, and
    // sessionId is then ignored.
    sessions[conversationId]?.let { return it }
    val connection = getOrCreateConnection() as? DefaultAgentConnection ?: return null
    // A stored sessionId is resumed only when the agent says it can load sessions; otherwise a new
    // session starts.
    val canLoad = connection.agentInfo?.capabilities?.loadSession == true
    val session =
      if (sessionId != null && canLoad) connection.client.loadSession(SessionId(sessionId), params) { _, _ -> clientOperations }
      else connection.client.newSession(params) { _, _ -> clientOperations }
    // Registered both on the connection, by the agent's session id, and here, by conversation id;
    // closeSession removes both.
    connection.sessions[session.sessionId.value] = session
    sessions[conversationId] = session
    return session
  }

  override suspend fun closeSession(conversationId: String) {
    val session = sessions.remove(conversationId) ?: return
    // Closing only forgets the session on this side; nothing is sent to the agent.
    connection?.sessions?.remove(session.sessionId.value)
  }

  override fun processError(e: Throwable): String? {
    // Cancellation yields no message.
    if (e is CancellationException) return null
    // An auth failure shows the dialect's reason when it has one; everything else gets the generic
    // ACP error text.
    return when (val failure = dialect.classify(e)) {
      is AcpFailure.AuthRequired -> failure.reason ?: formatAcpError(agentId, e)
      is AcpFailure.Other -> formatAcpError(agentId, e)
    }
  }

  private companion object {
    val LOG = AcpLogger.getInstance(DefaultAcpAgent::class.java)
    const val CLIENT_NAME = "Android Studio"
    const val CLIENT_VERSION = "1.0"
    const val INITIALIZE_TIMEOUT_MS = 60_000L
    const val AUTH_TIMEOUT_MINUTES = 10L
  }
}

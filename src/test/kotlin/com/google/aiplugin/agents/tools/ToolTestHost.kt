/*
 * Drives agent tools end to end for tests by turning each tool call into a user query of the form
 * "call <tool> <json args>" in a real conversation and reading the outcome back from the
 * conversation's trajectory. The constructor registers a local provider, waits on awaitModels(1)
 * and only then creates the conversation. While a query runs, a coroutine collects the
 * conversation's user requests, records each open permission request in asked and answers it.
 * Tests lay out files under root with file, inspect the step that call returns or the final text
 * in answer, and must close the host.
 */
package com.google.aiplugin.agents.tools

import com.android.studio.ml.ModelTestHost
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive

/** A stand-in host on a temporary project with a model that calls the tools it is told to, and a conversation of [configuration]. */
class ToolTestHost(configuration: AgentConfiguration = AgentConfigurations.genericAgent()) : AutoCloseable {
  val test = ModelTestHost()
  val project = test.host.project
  val root: File = test.host.projectDir.toFile()
  val conversation: Conversation

  /** The permission requests the user was asked, in order. */
  val asked = mutableListOf<PermissionRequest>()

  init {
    test.saveLocalProvider(enabled = setOf("alpha"))
    test.awaitModels(1)
    // The provider is saved and awaitModels(1) has returned before this line, so the conversation
    // is created with the provider already in place.
    conversation = ConversationManager.getInstance(project).createConversation(configuration)
  }

  /**
   * Resolves path against the project root; with text it creates the parent folders and writes the
   * file, and with null it touches nothing, which lets tests check later whether a file exists.
   */
  fun file(path: String, text: String? = null): File = File(root, path).also { if (text != null) { it.parentFile.mkdirs(); it.writeText(text) } }

  /** Runs [tool] with [args] as the model calls it in [conversation], the user answering each permission request with [answer]; the call's step. */
  fun call(tool: String, args: Map<String, Any?>, answer: PermissionDecision = PermissionDecision.Approved(), conversation: Conversation = this.conversation): ToolCallStep = runBlocking {
    withTimeout(60_000) {
      // Launched before the query is submitted so that permission requests raised during the tool
      // call are answered; otherwise the call would wait on them until the 60 second timeout.
      val answering = launch {
        conversation.userRequests.collect { requests ->
          requests.values.filterIsInstance<PermissionUserRequest>().filter { !it.isAnswered }.forEach {
            asked += it.request
            it.answer(answer)
          }
        }
      }
      // For example call("read_file", mapOf("absolutePath" to "README.md")) submits call read_file
      // {"absolutePath":"README.md"}.
      conversation.submitUserQuery("call $tool ${json(args)}", emptyList(), emptyList())
      answering.cancel()
      // Read only after submitUserQuery returns; last() throws if the turn made no tool call.
      conversation.state.value.trajectory.steps.filterIsInstance<ToolCallStep>().last()
    }
  }

  /** The model's final answer. */
  val answer: String?
    get() = (conversation.state.value.trajectory.steps.last() as ModelResponseStep).text

  /**
   * Gives suspending code such as restoreAll a coroutine and the same 60 second limit as call.
   */
  fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(60_000) { block() } }

  override fun close() = test.close()

  companion object {
    // Keys are stringified and quoted through JsonPrimitive, numbers and booleans stay bare, and
    // any other value becomes a quoted string, so mapOf("n" to 2, "l" to listOf(true, null)) gives
    // {"n":2,"l":[true,null]}.
    fun json(value: Any?): String =
      when (value) {
        null -> "null"
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JsonPrimitive(it.key.toString())}:${json(it.value)}" }
        is List<*> -> value.joinToString(",", "[", "]") { json(it) }
        is Number, is Boolean -> value.toString()
        else -> JsonPrimitive(value.toString()).toString()
      }

  }
}

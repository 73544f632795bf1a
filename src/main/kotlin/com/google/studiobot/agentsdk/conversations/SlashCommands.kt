/*
 * Turns a chat query of the form `/name args` into a registered command: findSlashCommand asks
 * every provider on the extension point for its commands, picks the first whose name matches and
 * splits off the arguments. The command's perform then runs with an Environment. Through the
 * Environment the command adds its question and answer steps to the conversation's trajectory and
 * reaches the project and model.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.CommandAnswerStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.execution.ParametersListUtil
import java.util.UUID

/** Offers slash commands (`/name args`) that a query of the chat runs instead of asking the model; registered on [EP_NAME]. */
interface SlashCommandProvider {
  /**
   * Called afresh for every provider on every lookup, before any name is matched.
   */
  suspend fun getCommands(context: SlashCommandContext): List<AbstractSlashCommand>

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<SlashCommandProvider> = ExtensionPointName.create("com.android.sml.slashCommandProvider")
  }
}

/** Where the commands are asked for. */
class SlashCommandContext(val project: Project, val conversationId: String)

/** A command `/[name] [arguments]`, described to the user by [description]. */
abstract class AbstractSlashCommand(val name: String, val description: String, val arguments: String = "") {
  /**
   * [query] is the whole text typed; [arguments] are the words after the name, already split.
   */
  abstract suspend fun perform(environment: Environment, query: String, arguments: List<String>)
}

/** What a running command sees of its conversation: it shows its question and answers in the conversation's trajectory. */
class Environment internal constructor(private val conversation: Conversation, val trajectory: Trajectory) {
  val project: Project
    get() = conversation.project

  /** The conversation's model, or null when there is none. */
  val model: ModelApi? by lazy { runCatching { conversation.resolveModel() }.getOrNull() }

  /**
   * Each call adds a new step under a fresh random id, so calling twice shows the question twice.
   */
  fun emitQuestion(query: String) {
    conversation.addStep(trajectory, UserQueryStep(UUID.randomUUID().toString(), query))
  }

  fun emitAnswer(text: String, severity: Severity) {
    conversation.addStep(trajectory, CommandAnswerStep(UUID.randomUUID().toString(), text, severity))
  }
}

/** The registered command that [query] (`/name args`) names, with its arguments; null when it names none. */
internal suspend fun findSlashCommand(project: Project, conversationId: String, query: String): Pair<AbstractSlashCommand, List<String>>? {
  // Checked before trimming, so a query with leading spaces is never a command.
  if (!query.startsWith("/")) return null
  // Splits like a command line, so quotes group words: `/run "a b" c` gives run, a b and c. A bare
  // "/" gives no words and so null.
  val words = ParametersListUtil.parse(query.trim().removePrefix("/"))
  val name = words.firstOrNull() ?: return null
  val context = SlashCommandContext(project, conversationId)
  // When two providers offer the same name, the first in registration order wins.
  val command = SlashCommandProvider.EP_NAME.extensionList.flatMap { it.getCommands(context) }.firstOrNull { it.name == name } ?: return null
  return command to words.drop(1)
}

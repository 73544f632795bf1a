/*
 * Offers a "review" slash command, but only while a flag enables the change review agent, and
 * turns its arguments into a change review conversation. performReview either answers a "--title"
 * query, or echoes the query, parses the arguments and picks one of three launch paths: local
 * paths, git references, or changes made in the current conversation. Each path builds
 * LaunchParameters, hands them to ChangeReviewLauncher with the injected dispatcher, and wraps the
 * outcome in LaunchResult. A single when block at the end then emits either a link to the new
 * conversation or the failure message.
 */
package com.google.tools.aiplugin.editor.changereview.commands

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.getId
import com.google.studiobot.agentsdk.conversations.AbstractSlashCommand
import com.google.studiobot.agentsdk.conversations.Environment
import com.google.studiobot.agentsdk.conversations.SlashCommandContext
import com.google.studiobot.agentsdk.conversations.SlashCommandProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewLauncher
import com.google.tools.aiplugin.editor.changereview.session.LaunchParameterFailure
import com.google.tools.aiplugin.editor.changereview.session.LaunchParameters
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The dispatcher is passed to every launch and used to load conversation changes.
 */
internal class ChangeReviewSlashCommandProvider(
  private val edtDispatcher: CoroutineContext,
) : SlashCommandProvider {
  /**
   * The no-argument constructor binds that work to the IntelliJ event dispatch thread.
   */
  constructor() : this(Dispatchers.EDT)

  private sealed interface LaunchResult {
    data class Success(val conversationId: String, val warning: String? = null) : LaunchResult

    data class Failure(val reason: String, val severity: Severity) : LaunchResult
  }

  override suspend fun getCommands(context: SlashCommandContext): List<AbstractSlashCommand> {
    // The flag is read on every call, so the command is offered or withheld per call rather than
    // once.
    if (!StudioBotFlags.getInstance().isChangeReviewAgentEnabled()) {
      return emptyList()
    }
    return listOf(
      object :
        AbstractSlashCommand(
          "review",
          "Starts a Change Review session to analyze code changes and suggest improvements.",
          arguments = "(--local [&lt;path&gt;...] | --git <git_ref...> | --agentchanges)",
        ) {
        override suspend fun perform(
          environment: Environment,
          query: String,
          arguments: List<String>,
        ) {
          performReview(environment, query, arguments)
        }
      }
    )
  }

  suspend fun performReview(
    environment: Environment,
    query: String,
    arguments: List<String>,
  ) {
    // "--title" is recognized only as the first argument. It is handled before emitQuestion, so
    // the raw query is never shown, only the rebuilt one.
    if (arguments.firstOrNull() == "--title") {
      handleTitleQuery(environment, arguments)
      return
    }

    environment.emitQuestion(query)

    // If the model, its config or the derived id is null, parsing is skipped and an ERROR answer
    // reports the missing model id.
    val result =
      environment.model?.config?.let { getId(it) }?.let { modelId ->
        val sourceConversationId = environment.trajectory.id
        // A parse failure is reported as an ERROR answer carrying the parser's message.
        when (val res = ReviewCommandParser.parse(arguments)) {
          is ReviewCommandParseResult.Failure ->
            LaunchResult.Failure(res.message, Severity.ERROR)
          is ReviewCommandParseResult.Success -> {
            when (val args = res.args) {
              is ReviewCommandArgs.Local ->
                startLocalReview(environment.project, modelId, sourceConversationId, args.paths)
              is ReviewCommandArgs.Git ->
                startGitReview(
                  environment.project,
                  modelId,
                  sourceConversationId,
                  args.references,
                )
              is ReviewCommandArgs.AgentChanges ->
                startConversationReview(environment, modelId, sourceConversationId)
            }
          }
        }
      } ?: LaunchResult.Failure("Could not find model id.", Severity.ERROR)

    when (result) {
      is LaunchResult.Success -> {
        // Only the local path supplies a warning. It goes out as a separate WARNING answer before
        // the INFO link.
        result.warning?.let { environment.emitAnswer(it, Severity.WARNING) }
        environment.emitAnswer(
          "Started change review. [Show agent conversation](conversation://${result.conversationId})",
          Severity.INFO,
        )
      }
      is LaunchResult.Failure ->
        environment.emitAnswer(result.reason, result.severity)
    }
  }

  private suspend fun startConversationReview(
    environment: Environment,
    modelId: ModelId,
    sourceConversationId: String,
  ): LaunchResult {
    val project = environment.project
    val trajectoryId = environment.trajectory.id
    val launchParameters =
      LaunchParameters.forDrawerChanges(
        sourceConversationId = trajectoryId,
        entryPoint = ChangeReviewEvent.EntryPoint.AGENT_DRAWER,
        isAutoReview = false,
      ) {
        // The loader switches to the injected dispatcher before reading the conversation's
        // changes.
        withContext(edtDispatcher) { loadDrawerChanges(project, trajectoryId) }
      }
    // An empty change set ends with a WARNING, and no conversation is launched.
    if (launchParameters.fileChanges.isEmpty()) {
      return LaunchResult.Failure(
        "There are no changes in this conversation to review.",
        Severity.WARNING,
      )
    }
    // Only the first component of the launcher's result, the conversation id, is used.
    val (conversationId) =
      ChangeReviewLauncher.getInstance(project)
        .launchReviewChangesConversation(
          launchParameters,
          modelId,
          sourceConversationId,
          edtDispatcher,
        )
    return LaunchResult.Success(conversationId)
  }

  private suspend fun startLocalReview(
    project: Project,
    modelId: ModelId,
    sourceConversationId: String,
    paths: List<String>,
  ): LaunchResult {
    val launchParameters = LaunchParameters.forLocalChanges(project, paths)
    // forLocalChanges yields either a failure, whose reason and severity pass through unchanged,
    // or usable parameters.
    return when (launchParameters) {
      is LaunchParameterFailure ->
        LaunchResult.Failure(launchParameters.reason, launchParameters.severity)
      is LaunchParameters -> {
        val (conversationId) =
          ChangeReviewLauncher.getInstance(project)
            .launchReviewChangesConversation(
              launchParameters,
              modelId,
              sourceConversationId,
              edtDispatcher,
            )
        LaunchResult.Success(conversationId, launchParameters.warning)
      }
    }
  }

  private suspend fun startGitReview(
    project: Project,
    modelId: ModelId,
    sourceConversationId: String,
    references: List<String>,
  ): LaunchResult {
    // Git reviews are tagged with the commit-history entry point, and no warning is forwarded.
    val launchParameters =
      LaunchParameters.forGitReferences(
        project,
        references,
        entryPoint = ChangeReviewEvent.EntryPoint.AGENT_CHAT_COMMIT_HISTORY,
        isAutoReview = false,
      )

    return when (launchParameters) {
      is LaunchParameterFailure ->
        LaunchResult.Failure(launchParameters.reason, launchParameters.severity)
      is LaunchParameters -> {
        val (conversationId) =
          ChangeReviewLauncher.getInstance(project)
            .launchReviewChangesConversation(
              launchParameters,
              modelId,
              sourceConversationId,
              edtDispatcher,
            )
        LaunchResult.Success(conversationId)
      }
    }
  }

  private fun handleTitleQuery(environment: Environment, arguments: List<String>) {
    // "--title" is dropped, then an optional "--file <path>" pair is taken from the front. For
    // example, ["--title","--file","a/B.kt","--git","HEAD"] gives path "a/B.kt" and displays
    // "/review --git HEAD".
    val (filePath, remainingArgs) = extractFileArgument(arguments.drop(1))

    // Reconstruct the query for display
    val titleQuery = (listOf("/review") + remainingArgs).joinToString(" ")
    environment.emitQuestion(titleQuery)

    // Without a file, only the rebuilt question is emitted and no answer follows.
    if (filePath != null) {
      val fileLink =
        if (filePath.startsWith("file://")) {
          filePath
        } else {
          "file://$filePath"
        }
      environment.emitAnswer(
        ChangeReviewBundle.message("change.review.title.query.answer", fileLink),
        Severity.INFO,
      )
    }
  }

  private fun extractFileArgument(arguments: List<String>): Pair<String?, List<String>> {
    if (arguments.firstOrNull() != "--file") {
      return null to arguments
    }
    // A trailing "--file" with no value gives a null path, and only the flag is dropped:
    // ["--file"] yields null and an empty list.
    val filePath = arguments.getOrNull(1)
    val remainingArgs = arguments.drop(if (filePath != null) 2 else 1)
    return filePath to remainingArgs
  }
}

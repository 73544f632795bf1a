/*
 * Builds a code-review prompt from the structured diff of the given changes, adds the full
 * contents of the changed files when they fit, and runs it as a single conversation turn. The
 * prompt is built inside the turn's userMessage lambda, and tool calls from the model go to the
 * data receiver of reviewChangesBuilder. The longest non-blank model response text is taken as the
 * analysis and stored with setAnalysis. If there is no such text, the builder is reset and the
 * turn is retried, up to maxRetries.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.tools.aiplugin.editor.changereview.agent.tools.ReviewChangesBuilder
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinatorContext
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.readText
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import java.nio.file.Path

/**
 * Runs the review changes conversation.
 * Responsibilities:
 * - Builds the review prompt from the diff and, when it fits, the full contents of the
 *   changed files.
 * - Extracts the analysis text from the model responses and records it in
 *   [reviewChangesBuilder].
 */
class ReviewChanges(
  override val project: Project,
  changes: List<FileChange>,
  private val targetFileContents: Map<Path, String>,
  override val modelId: ModelId,
  private val reviewChangesBuilder: ReviewChangesBuilder,
  override val maxRetries: Int = 1,
  reviewConversation: Conversation,
  coordinatorContext: ChangeReviewCoordinatorContext,
) : ConversationExecutionContext {

  /**
   * The same coverage object provides both the diff text and the map of file changes whose full
   * contents become reference files.
   */
  internal val diffCoverage = StructuredDiffCoverage(changes)
  internal val diff = diffCoverage.listChunks(false)

  /**
   * Progress updates from the conversation harness go straight to the builder.
   */
  override fun setProgress(progress: ReviewGenerationProgress) {
    reviewChangesBuilder.setProgress(progress)
  }

  /**
   * The adjudicator must accept a response before the execution transformer runs, because that
   * transformer calls extractAnalysisText with !!.
   */
  private val reviewChangesStep =
    ConversationStep.singleTurn<Unit, String>(
      getConversation = { reviewConversation },
      coordinatorContext = coordinatorContext,
      turn =
        ConversationTurn(
          userMessage = {
            val settings = ChangeReviewSettings.getInstance()
            val customInstructions = settings.customInstructions.value.trim()
            val parts = mutableListOf<String>()
            parts.add(
              "The current date and time is ${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())}."
            )
            parts.add("")
            parts.add(
              "Analyze the provided diffs to understand the changes, carefully scan for bugs and deficiencies, and suggest potential fixes and/or improvements."
            )
            if (settings.customInstructionsEnabled.value && customInstructions.isNotEmpty()) {
              // Custom instructions are added only when the setting is enabled and the trimmed
              // text is non-empty, so blank instructions never add a header.
              parts.add("")
              parts.add(
                "The user has provided the following additional review instructions:"
              )
              parts.add(customInstructions)
            }
            parts.add("")
            parts.add("# Changes")
            parts.add("Below are the changes to analyze:")
            parts.add("")
            parts.add(diff)
            val prompt = parts.joinToString("\n")

            val references =
              readAction {
                  // This runs under a read action, and each file is checked for cancellation so a
                  // long read can stop early.
                  diffCoverage.fileChangeMap.values.mapNotNull { fileChange ->
                    ProgressManager.checkCanceled()

                    // Content comes from the first available source: the caller's map, then
                    // newContent, then the current text of the virtual file if it still exists; a
                    // file with no content is dropped from the references.
                    val contentFromMap = targetFileContents[fileChange.path]
                    val content =
                      contentFromMap
                        ?: fileChange.newContent
                        ?: fileChange.virtualFile
                          ?.takeIf { it.exists() }
                          ?.readText()

                    // The closing fence always starts on its own line.
                    content?.let { "${fileChange.path}:\n```\n${content.removeSuffix("\n")}\n```" }
                  }
                }
                .joinToString("\n\n")

            val fullPrompt =
              if (references.isNotBlank()) {
                // The reference section is appended after the diff prompt only when at least one
                // file produced content.
                listOf(
                    prompt,
                    "",
                    "# Reference Files",
                    "The following are the full file contents of the files being changed.",
                    "Use these to better understand the code, including the types and structure of the surrounding file.",
                    "",
                    references,
                  )
                  .joinToString("\n")
              } else {
                prompt
              }

            // Estimate about four characters per token and leave out the reference files
            // when they would exceed 85% of the model's input limit.
            val model = ModelApiProvider.findModel(modelId)
            val tokenLimit = model?.config?.inputTokenLimit
            // A model that names no limit (zero or less) gets the reference files.
            if (tokenLimit != null && tokenLimit > 0 && (fullPrompt.length / 4) > tokenLimit * 0.85) {
              // For example, with a 100000-token limit the cutoff is 85000 estimated tokens; a
              // 400000-character full prompt gives 400000 / 4 = 100000, which is over the cutoff,
              // so only the diff prompt is sent.
              prompt
            } else {
              fullPrompt
            }
          },
          toolReceiver = { reviewChangesBuilder.dataReceiver },
          resultAdjudicator = { _, response ->
            val fullText = extractAnalysisText(response)
            if (fullText.isNullOrBlank()) {
              // Before the retry prompt is sent, the builder is reset and progress is set back to
              // the initial analysis, so data recorded from the rejected attempt is cleared.
              RetryResult.Retry(
                prompt =
                  "Since you have not provided an analysis document of the changes, please redo the review.\n" +
                    "Provide a detailed code review analysis as your conversational output following the required format.\n" +
                    "Call `change_review_text` to record the overview summary, and call `change_review_suggestion` once for each and every identified issue.",
                onRetryTriggered = {
                  reviewChangesBuilder.reset()
                  reviewChangesBuilder.setProgress(ReviewGenerationProgress.INITIAL_ANALYSIS())
                },
              )
            } else {
              // Any non-blank response text counts as a usable analysis.
              RetryResult.Success
            }
          },
          executionTransformer = { _, conversation -> extractAnalysisText(conversation)!! },
          postTransformer = { _, analysis -> reviewChangesBuilder.setAnalysis(analysis) },
        ),
    )

  /**
   * Looks at every model response step in the trajectory, not just the last one, and returns the
   * longest non-blank text, or null if there is none.
   */
  private fun extractAnalysisText(
    conversation: Conversation
  ): String? {
    // Reads a snapshot of the conversation state at the moment of the call.
    val state = conversation.state.value
    return state.trajectory.steps
      .filterIsInstance<ModelResponseStep>()
      .mapNotNull { it.text?.takeIf { text -> text.isNotBlank() } }
      .maxByOrNull { it.length }
  }

  /**
   * Runs the single review turn with this object as the execution context and returns the
   * extracted analysis text.
   */
  suspend fun generateReviewReport(): String {
    return reviewChangesStep.execute(context = this, input = Unit)
  }
}

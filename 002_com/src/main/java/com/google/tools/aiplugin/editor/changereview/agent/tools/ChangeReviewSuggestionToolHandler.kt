/*
 * Handles an agent tool call that delivers one code review suggestion. It finds the data receiver
 * the coordinator holds for the current trajectory id and checks that summary, fix prompt and
 * description are not blank. It then cleans up each location and passes the suggestion to the
 * receiver. A message returned by the receiver becomes an error response that asks the model to
 * regenerate the suggestion.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.intellij.openapi.project.Project

/**
 * Built for one tool call with its parsed arguments; all the work happens in run.
 */
class ChangeReviewSuggestionToolHandler(
  private val project: Project,
  private val args: ChangeReviewSuggestionArgs,
) : ToolHandler {
  /**
   * Supplies the localized text shown while the tool call runs and after it completes.
   */
  private class Payload(override val args: ChangeReviewSuggestionArgs) :
    ToolCallPayload<ChangeReviewSuggestionArgs> {
    override val runningDisplayText: String
      get() = ChangeReviewBundle.message("structured.suggestion.tool.running.display.text")

    override val completedDisplayText: String
      get() = ChangeReviewBundle.message("structured.suggestion.tool.completed.display.text")
  }

  interface DataReceiver : ChangeReviewToolReceiver {
    /**
     * Handles a new suggestion. Returns an error message if the suggestion is invalid (e.g. bad diff)
     * and should be regenerated, or null if successful.
     */
    fun receiveSuggestion(
      summary: String,
      fixPrompt: String,
      description: String,
      importance: Importance,
      locations: List<ChangeReviewData.CodeLocation>,
    ): String?
  }

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val coordinator = ChangeReviewCoordinator.getInstance(project)
    val conversationId = trajectory.id
    val dataReceiver = coordinator.getDataReceiver<DataReceiver>(conversationId)
    // The receiver is checked before the payload is attached, so a missing receiver ends the step
    // with an error and no payload.
    if (dataReceiver == null) {
      step.setResponse(Response.error(
          "No suggestion data receiver available for current step",
          ToolExecutionStatus.ERROR_OCCURRED,
        ))
      return
    }

    step.updatePayload(Payload(args))

    // Validating the parameters.
    if (args.summary.isNotBlank() && args.fixPrompt.isNotBlank() && args.description.isNotBlank()) {
      // Sanitize the file paths in the locations; locations whose file can't be found are dropped
      // and non-positive line numbers are ignored.
      val summary = args.summary
      val fixPrompt = args.fixPrompt
      val description = args.description
      val importance = args.importance
      val locations =
        args.locations.mapNotNull { loc ->
          val file = sanitizeAndFindFile(project, loc.filePath) ?: return@mapNotNull null

          // Zero or negative line numbers are turned into null, so they count as absent.
          val sl = loc.startLine?.takeIf { it > 0 }
          val el = loc.endLine?.takeIf { it > 0 }
          val (startLine, endLine) =
            when {
              // For example, start 12 and end 5 become 5 to 12, and start null with end 7 becomes
              // 7 to 7; when both are null, this branch gives null to null.
              sl != null && el != null -> if (sl <= el) sl to el else el to sl
              sl == null -> el to el
              else -> sl to sl
            }

          // All other location fields are kept; only the path is replaced by the path of the file
          // that was found.
          loc.copy(filePath = file.path, startLine = startLine, endLine = endLine)
        }

      val diffError =
        dataReceiver.receiveSuggestion(summary, fixPrompt, description, importance, locations)

      // The receiver's message is included in the response so the model can see why its diff was
      // rejected and try again.
      if (diffError != null) {
        step.setResponse(Response.error(
            "The provided diff does not apply: $diffError. Please regenerate the suggestion with a valid diff that applies cleanly, including proper file headers and line numbers/counts.",
            ToolExecutionStatus.ERROR_OCCURRED,
          ))
      } else {
        step.setResponse(Response.success("The suggestion has been received and connected to code review."))
      }
    } else {
      // Locations are not checked here, and a blank text field rejects the whole call before
      // anything reaches the receiver.
      step.setResponse(Response.error(
          "Should not add a blank summary, suggestion, or description element",
          ToolExecutionStatus.INVALID_ARGUMENTS,
        ))
    }
  }
}

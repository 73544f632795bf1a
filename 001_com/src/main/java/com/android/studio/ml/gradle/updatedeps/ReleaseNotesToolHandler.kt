/*
 * Answers an agent tool call that asks for a Maven library's release notes between a starting
 * version and a target version. The extractor is settled when the handler is built. By default it
 * comes from a fetcher picked for the library, and when no fetcher fits, the handler holds a ready
 * error response instead. run first posts the running and completed messages on the step. It then
 * either reports that stored error or queries the extractor through the project's content provider
 * and joins the notes it finds into one success response.
 */
package com.android.studio.ml.gradle.updatedeps

import androidx.compose.runtime.internal.StabilityInferred
import com.android.ide.common.gradle.Version
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesContentProvider
import com.android.studio.ml.releasenotes.ReleaseNotesExtractor
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

@StabilityInferred(parameters = 1)
class ReleaseNotesToolHandler(
  val context: ToolContext,
  val args: ReleaseNotesArgs,
  val releaseNotesExtractorResponse: ReleaseNotesExtractorResponse
) : ToolHandler {

  /**
   * Builds the extractor response from args alone, while the primary constructor lets a caller
   * pass in any extractor response.
   */
  constructor(
    context: ToolContext,
    args: ReleaseNotesArgs,
  ) : this(context, args, getDefaultReleaseNotesExtractor(args))

  /**
   * Holds either a usable extractor or the error response that run must report, so a library
   * without a fetcher becomes a tool error rather than a failure inside run.
   */
  sealed interface ReleaseNotesExtractorResponse {
    @StabilityInferred(parameters = 0)
    data class Success(val extractor: ReleaseNotesExtractor) : ReleaseNotesExtractorResponse

    @StabilityInferred(parameters = 0)
    data class Fail(val response: Response) : ReleaseNotesExtractorResponse
  }

  override suspend fun run(
    step: MutableToolCallStep,
    trajectory: Trajectory,
  ) {
    step.updatePayload(
      SimplePayload(
        args = args,
        thinking =
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.releaseNotes.running",
            args.group,
            args.artifact,
            args.fromVersion,
            args.targetVersion,
          ),
        progressText =
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.releaseNotes.completed",
            args.group,
            args.artifact,
            args.fromVersion,
            args.targetVersion,
          ),
      )
    )
    val libraryDetails =
      MavenLibrary(args.group, args.artifact, Version.parse(args.fromVersion))
    // Only the starting version is parsed here, and the target version goes into the query as the
    // raw string from args.
    val query = ReleaseNotesQuery(libraryDetails, args.targetVersion)
    val extractor =
      when (releaseNotesExtractorResponse) {
        is ReleaseNotesExtractorResponse.Fail -> {
          // The error stored at construction is reported unchanged, and no notes are fetched.
          step.setResponse(releaseNotesExtractorResponse.response)
          return
        }
        is ReleaseNotesExtractorResponse.Success -> {
          releaseNotesExtractorResponse.extractor
        }
      }

    val provider = context.project.getService(ReleaseNotesContentProvider::class.java)
    val notes = extractor.getReleaseNotes(query, provider)
    // An empty result becomes an error status rather than an empty success.
    if (notes.isEmpty()) {
      step.setResponse(Response.error("No release notes found", ToolExecutionStatus.ERROR_OCCURRED))
      return
    }

    // Each note's text becomes one line, so two notes with texts "A" and "B" give "A\nB".
    step.setResponse(Response.success(notes.joinToString("\n") { it.text }))
  }

  companion object {
    private fun getDefaultReleaseNotesExtractor(args: ReleaseNotesArgs): ReleaseNotesExtractorResponse {
      val library = MavenLibrary(args.group, args.artifact, Version.parse(args.fromVersion))
      val fetcher = ReleaseNotesFetcherFactory.create(library)
      // A null fetcher means no fetcher fits this library, and the error message names the library
      // by its string form.
      if (fetcher == null) {
        return ReleaseNotesExtractorResponse.Fail(
          Response.error(
            "Release notes not supported for $library",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
      }

      return ReleaseNotesExtractorResponse.Success(ReleaseNotesExtractorImpl(fetcher))
    }
  }
}

/*
 * Defines the two tools the review agent reports through and registers them as the REVIEW_CHANGES
 * tool set: change_review_text for the overview summary and change_review_suggestion for each fix
 * suggestion. A handler finds the running review turn's receiver through ChangeReviewCoordinator
 * by the trajectory id. A call therefore records something only while a review has registered a
 * receiver. Helpers turn paths given by the model into files and check that a unified diff applies
 * to a file's current text.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.android.tools.diff.DiffChunk
import com.android.tools.diff.LineType
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** What the review tools of a conversation report to: the running review turn's receiver, as the [ChangeReviewCoordinator] hands it. */
interface ChangeReviewToolReceiver

/**
 * The empty default lets a call without text still deserialize; the handler then refuses it as
 * blank.
 */
@Serializable
data class ChangeReviewTextArgs(@ToolArgument("The overview summary of what the changes accomplish, without headers or findings.") val text: String = "")

/**
 * Every field has a default, so a call may leave any of them out; importance then is MODERATE and
 * locations is empty.
 */
@Serializable
data class ChangeReviewSuggestionArgs(
  @ToolArgument("A concise one-sentence summary of what needs fixing.") val summary: String = "",
  @ToolArgument("A self-contained prompt another agent can use to implement the fix.") val fixPrompt: String = "",
  @ToolArgument("The technical explanation of the issue and of what the fix achieves.") val description: String = "",
  @ToolArgument("The importance of the issue.") val importance: Importance = Importance.MODERATE,
  @ToolArgument("Where the root of the issue is: absolute file paths with optional start and end lines.")
  val locations: List<ChangeReviewData.CodeLocation> = emptyList(),
)

/** Records the review's overview summary through the conversation's review receiver. */
class ChangeReviewTextToolHandler(private val project: Project, private val args: ChangeReviewTextArgs) : ToolHandler {
  interface DataReceiver : ChangeReviewToolReceiver {
    fun receiveText(text: String)
  }

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Looked up on each run by the trajectory's id, so only a conversation with a registered
    // receiver records anything.
    val receiver = ChangeReviewCoordinator.getInstance(project).getDataReceiver<DataReceiver>(trajectory.id)
    if (receiver == null) {
      step.setResponse(Response.error("No summary data receiver available for current step", ToolExecutionStatus.ERROR_OCCURRED))
      return
    }
    // The payload is set before the text is checked, so the step shows its texts even when the
    // call is then refused.
    step.updatePayload(
      SimplePayload(
        args,
        thinking = ChangeReviewBundle.message("text.tool.running.display.text"),
        progressText = ChangeReviewBundle.message("text.tool.completed.display.text"),
      )
    )
    if (args.text.isBlank()) {
      // Blank means empty or only whitespace. Nothing reaches the receiver, and the model gets an
      // invalid-arguments error.
      step.setResponse(Response.error("Should not add a blank summary", ToolExecutionStatus.INVALID_ARGUMENTS))
      return
    }
    receiver.receiveText(args.text)
    step.setResponse(Response.success("The summary has been recorded."))
  }
}

@ToolDescription(
  summary = "Records the high-level overview summary (1-2 paragraphs) of what the reviewed changes accomplish.",
  instructions = "Call change_review_text once, with no markdown headers and no findings in the text.",
)
@ToolResult("Whether the summary was recorded.")
class ChangeReviewTextTool : Tool<ChangeReviewTextArgs> {
  override val name = "change_review_text"
  override val isReadOnly = true
  override val serializationId = "ChangeReviewTextPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ChangeReviewTextArgs>>
    get() = SimplePayload.serializer(ChangeReviewTextArgs.serializer())

  /**
   * A new handler for each call, bound to the call's project and arguments.
   */
  override fun createHandler(context: ToolContext, args: ChangeReviewTextArgs): ToolHandler = ChangeReviewTextToolHandler(context.project, args)
}

@ToolDescription(
  summary = "Records one actionable fix suggestion of the review: a summary, a fix prompt, a description, its importance and its locations.",
  instructions = "Call change_review_suggestion once for every issue found; diffs in the description must be valid unified diffs that apply.",
)
@ToolResult("Whether the suggestion was recorded, or why it must be regenerated.")
class ChangeReviewSuggestionTool : Tool<ChangeReviewSuggestionArgs> {
  override val name = "change_review_suggestion"
  override val isReadOnly = true
  override val serializationId = "ChangeReviewSuggestionPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ChangeReviewSuggestionArgs>>
    get() = SimplePayload.serializer(ChangeReviewSuggestionArgs.serializer())

  override fun createHandler(context: ToolContext, args: ChangeReviewSuggestionArgs): ToolHandler = ChangeReviewSuggestionToolHandler(context.project, args)
}

/** Offers the review agent's two tools as the REVIEW_CHANGES tool set. */
class ChangeReviewToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.REVIEW_CHANGES, ChangeReviewTextTool::class)
    register(ToolSetId.REVIEW_CHANGES, ChangeReviewSuggestionTool::class)
  }
}

/** The file [filePath] names (absolute, `file://`, or relative to the project folder), or null when there is none. */
fun sanitizeAndFindFile(project: Project, filePath: String): VirtualFile? {
  val path = filePath.trim().removePrefix("file://").substringBefore('#')
  // Relative paths resolve against the project folder, and normalize folds . and .. segments, so
  // "src/../Foo.kt" in /p gives /p/Foo.kt.
  val file = Paths.get(path).let { if (it.isAbsolute) it else Paths.get(project.basePath ?: "").resolve(it) }.normalize()
  // A directory counts as no file.
  return LocalFileSystem.getInstance().findFileByNioFile(file)?.takeIf { !it.isDirectory }
}

/** The bodies of the ```diff blocks of [markdown]. */
fun extractDiffs(markdown: String): List<String> =
  Regex("```diff[^\\n]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL).findAll(markdown).map { it.groupValues[1] }.toList()

/**
 * Why unified [diff] does not apply, or null when it does: it needs a `+++` (or, for a deletion,
 * `---`) header naming a file, hunk headers, and each hunk's old lines in the file's text (from
 * [targetFileContents], or else on the disk).
 */
fun validateDiffApplies(project: Project, targetFileContents: Map<Path, String>, diff: String): String? {
  val lines = diff.lines()
  // Takes the first line with the prefix, cut at a tab and trimmed: "+++ b/src/Foo.kt" followed by
  // a tab and a stamp gives "b/src/Foo.kt".
  fun header(prefix: String) = lines.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.substringBefore('\t')?.trim()
  val newName = header("+++ ")
  val oldName = header("--- ")
  // Both headers are required, even when one side is /dev/null.
  if (newName == null || oldName == null) return "missing file headers (--- and +++)"
  // A deletion takes the old name. An a/ or b/ prefix loses only its letter, so "b/src/Foo.kt"
  // becomes "/src/Foo.kt"; that is why the lookup below retries without the leading slash.
  val name = (if (newName == "/dev/null") oldName else newName).let { if (it.startsWith("a/") || it.startsWith("b/")) it.substring(1) else it }
  val chunks = DiffChunk.parse(diff)
  if (chunks.isEmpty()) return "missing hunk headers (@@ -start,count +start,count @@)"
  // A new file has no old text to match, so its hunks only need to parse.
  if (oldName == "/dev/null") return null
  val file =
    sanitizeAndFindFile(project, name) ?: sanitizeAndFindFile(project, name.removePrefix("/"))
      ?: return "file $name not found"
  // Contents passed in, keyed by the file's path, win over the text on disk.
  val text = targetFileContents[Paths.get(file.path)] ?: file.readText()
  val fileLines = text.lines()
  for (chunk in chunks) {
    // A hunk's old text is every line except the added ones, compared without trailing whitespace.
    // A hunk that only adds lines has no old text and is skipped.
    val old = chunk.lines.filter { it.type != LineType.ADDED }.map { it.text.trimEnd() }
    if (old.isEmpty()) continue
    // The old lines may match as one consecutive run anywhere in the file, not only at the hunk's
    // stated start. Example: three old lines in a ten-line file try starts 0 to 7. More old lines
    // than the file has give an empty range, so the hunk fails.
    val applies = (0..fileLines.size - old.size).any { start -> old.indices.all { fileLines[start + it].trimEnd() == old[it] } }
    // Names the first failing hunk by its stated old start.
    if (!applies) return "the hunk at line ${chunk.oldStart} does not match $name"
  }
  return null
}

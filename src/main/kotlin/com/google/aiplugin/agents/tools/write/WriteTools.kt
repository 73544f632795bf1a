/*
 * Implements the tools that create, overwrite, edit and delete project files, together with the
 * payloads that show those changes. The single-file tools share FileEditHandler: it resolves the
 * path, plans the new text once, asks for write permission with the diff, writes the file through
 * writeOnRecord so that the change enters the edit history, and reports the lines added and
 * removed. Each tool supplies only plan, which turns the current text into new text or a refusal.
 * Deletion has its own handler, which checks every file before it deletes any.
 */
package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.tools.exclusionError
import com.google.aiplugin.agents.tools.filePermissionRequest
import com.google.aiplugin.agents.tools.resolveFile
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.MultiFileEditToolPayload
import com.google.studiobot.agentsdk.tools.PathProviderPayload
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
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The change of one file by a call. */
@Serializable
data class FileEditResult(val absolutePath: String, val displayFileName: String?, val diffInfo: DiffInfo?, val firstEditLine: Int, val isDeletion: Boolean? = null)

/** The payload of a call that writes or edits one file. */
@Serializable
data class FileEditPayload<T>(
  override val args: T,
  override val absolutePath: String,
  override val displayFileName: String? = null,
  override val diffInfo: DiffInfo? = null,
  override val isNewFile: Boolean = false,
  override val isDeletion: Boolean? = false,
  override val firstEditLine: Int = 1,
) : FileEditToolPayload<T>, PathProviderPayload {
  override val icon = null

  override val runningDisplayText: String
    get() = "Editing ${displayFileName ?: File(absolutePath).name}"

  /**
   * A payload whose isNewFile is set reads "Created"; any other reads "Edited".
   */
  override val completedDisplayText: String
    get() = (if (isNewFile) "Created " else "Edited ") + (displayFileName ?: File(absolutePath).name)

  /**
   * Reports the one edited file as the payload's path.
   */
  override suspend fun getPaths(project: Project): List<File> = listOf(File(absolutePath))
}

/** A file's new text, or why it cannot be written. */
private sealed interface Planned {
  /**
   * before is null for a file that does not exist yet. edit is set only for a single replacement,
   * as its offset in before, the old text and the new text, and it lets the history record that
   * edit instead of the whole text.
   */
  class Text(val before: String?, val after: String, val edit: Triple<Int, String, String>? = null) : Planned

  class Refused(val response: Response) : Planned
}

/** What all file-changing tools share: the file, its planned text, the leave to write it, and writing it on record. */
private abstract class FileEditHandler<T>(protected val context: ToolContext, protected val args: T, path: String) : ToolHandler {
  protected val file: File = context.resolveFile(path)
  /**
   * Computed once, on first use by either the permission request or run, and then reused, so run
   * writes exactly the text the permission showed even if the file changed in between. Exclusion
   * is checked before the file is read, a folder is refused next, and only then does plan see the
   * current text or null.
   */
  private val planned: Planned by lazy {
    context.exclusionError(file)?.let { Planned.Refused(it) }
      ?: if (file.isDirectory) Planned.Refused(Response.error("${file.path} is a folder.", ToolExecutionStatus.ERR_FILE_IS_DIRECTORY))
      else plan(if (file.exists()) file.readText() else null)
  }

  /** The new text of the file whose text is [before] (null for a new file). */
  protected abstract fun plan(before: String?): Planned

  /**
   * Passed to the edit history along with the change; there is none by default.
   */
  protected open val explanation: String? = null

  override suspend fun getPermissionRequest(): PermissionRequest? {
    // A refused plan asks for no permission; run then answers with the refusal.
    val text = planned as? Planned.Text ?: return null
    return context.filePermissionRequest(file, FilePermission.Operation.WRITE, text.after, getDiffInfo(text.before, text.after).diffString)
  }

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The first payload names the file before anything is written.
    step.updatePayload(FileEditPayload(args, file.path, file.name))
    when (val text = planned) {
      is Planned.Refused -> step.setResponse(text.response)
      is Planned.Text -> {
        val diffInfo = getDiffInfo(text.before, text.after)
        writeOnRecord(context, file, text, explanation)
        // A new file counts as empty text, so its first changed line is 1.
        val firstLine = firstChangedLine(text.before.orEmpty(), text.after)
        step.updatePayload(FileEditPayload(args, file.path, file.name, diffInfo, isNewFile = text.before == null, firstEditLine = firstLine))
        val verb = if (text.before == null) "Created" else "Changed"
        // e.g. "Changed /p/src/A.kt (+3 -1 lines)."; a count that the diff leaves null reads as 0.
        step.setResponse(Response.success("$verb ${file.path} (+${diffInfo.plus ?: 0} -${diffInfo.minus ?: 0} lines)."))
      }
    }
  }

  companion object {
    /**
     * Lets each tool's plan turn a message and a status into a refusal.
     */
    fun refused(message: String, status: ToolExecutionStatus): Planned = Planned.Refused(Response.error(message, status))
  }
}

/** Writes [text] to [file] and records the change in the conversation's edit history, so that it can be reverted. */
private fun writeOnRecord(context: ToolContext, file: File, text: Planned.Text, explanation: String?) {
  // Missing parent folders are created so that a new file may go in a new folder; the file is
  // written before the history is asked for it, so virtualFileOnRecord can find a newly created
  // file.
  file.parentFile?.mkdirs()
  file.writeText(text.after)
  val changed = context.changes.getChangesFor(virtualFileOnRecord(context, file), text.before)
  val edit = text.edit
  // The single edit is recorded only when the history's current contents equal the planned before
  // text; otherwise the whole new text is recorded.
  if (edit != null && changed.contents() == text.before) changed.record(edit.first, edit.second, edit.third, explanation, fileContents = text.before)
  else changed.record(text.after, explanation = explanation)
}

/** The file as the edit history knows it: the same entry for each change of the same path. */
private fun virtualFileOnRecord(context: ToolContext, file: File): VirtualFile {
  // Slashes are made uniform so that the path compares equal with the paths of history entries.
  val path = FileUtil.toSystemIndependentName(file.path)
  val refreshed = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
  // An existing history entry for the same path wins, so repeated changes of one file share an
  // entry; otherwise the file is looked up after a refresh, which sees a file just created; if
  // neither is found, this throws.
  return context.changes.changes.firstOrNull { it.file.path == path }?.file ?: refreshed ?: error("Cannot find ${file.path} after writing it")
}

/** The first line (from 1) where [after] differs from [before]. */
private fun firstChangedLine(before: String, after: String): Int {
  val common = before.commonPrefixWith(after)
  // Counts the newlines in the common prefix: "a\nb\nc" to "a\nX\nc" shares "a\n" and gives 2,
  // while "abc" to "abd" shares "ab" and gives 1.
  return common.count { it == '\n' } + 1
}

@Serializable
data class WriteFileArgs(
  @ToolArgument("The path of the file: absolute, or relative to the project root.") val absolutePath: String,
  @ToolArgument("The file's whole new text.") val content: String,
)

@ToolDescription(
  summary = "Creates a file, or replaces the whole text of one, in the project.",
  instructions = "To change part of a file, use replace_file_content instead of writing it whole.",
  examples = ["write_file(absolutePath = \"app/src/main/res/values/strings.xml\", content = \"<resources>...</resources>\")"],
)
@ToolResult("Whether the file was created or changed, and the lines added and removed.")
class WriteFileTool : Tool<WriteFileArgs> {
  override val name: String = "write_file"
  override val serializationId: String = "FileEditPayload_WriteFileTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<WriteFileArgs>>
    get() = FileEditPayload.serializer(WriteFileArgs.serializer())

  override fun createHandler(context: ToolContext, args: WriteFileArgs): ToolHandler =
    object : FileEditHandler<WriteFileArgs>(context, args, args.absolutePath) {
      // Writing exactly the text the file already has is refused; otherwise the new text replaces
      // all of it, with no single edit to record.
      override fun plan(before: String?): Planned =
        if (before == args.content) refused("${file.path} already has this text.", ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT)
        else Planned.Text(before, args.content)
    }
}

/**
 * One step of multi_replace_file_content; replace_file_content builds one from its own arguments.
 */
@Serializable
data class Replacement(
  @ToolArgument("The exact text to replace, with its whitespace.") val oldText: String,
  @ToolArgument("The text to put in its place.") val newText: String,
  @ToolArgument("Replace every occurrence rather than exactly one.") val replaceAll: Boolean = false,
)

@Serializable
data class ReplaceFileContentArgs(
  @ToolArgument("The path of the file: absolute, or relative to the project root.") val absolutePath: String,
  @ToolArgument("The exact text to replace, with its whitespace; it must occur once unless replaceAll is set.") val oldText: String,
  @ToolArgument("The text to put in its place.") val newText: String,
  @ToolArgument("Replace every occurrence rather than exactly one.") val replaceAll: Boolean = false,
  @ToolArgument("Why the change is made, shown with it.") val explanation: String? = null,
)

/** [text] with [replacement] made, and the one edit it is (offset, old, new) when it replaced one occurrence. */
private fun replace(text: String, path: String, replacement: Replacement): Pair<String, Triple<Int, String, String>?>? {
  val first = text.indexOf(replacement.oldText)
  /**
   * An empty oldText counts as not found, as does text that does not occur; null lets the caller
   * refuse.
   */
  if (replacement.oldText.isEmpty() || first < 0) return null
  /**
   * replaceAll changes every occurrence and returns no single edit, so the history records the
   * whole text.
   */
  if (replacement.replaceAll) return text.replace(replacement.oldText, replacement.newText) to null
  /**
   * The second search starts one character after the first hit, so overlapping occurrences count
   * as well: "aa" in "aaa" is found at 0 and at 1 and is refused. The exception carries the
   * message that the caller shows.
   */
  if (text.indexOf(replacement.oldText, first + 1) >= 0) {
    throw IllegalArgumentException("The text to replace occurs more than once in $path; give more of its surroundings, or set replaceAll.")
  }
  /**
   * The edit's offset is a character offset into the old text.
   */
  return text.replaceRange(first, first + replacement.oldText.length, replacement.newText) to Triple(first, replacement.oldText, replacement.newText)
}

@ToolDescription(
  summary = "Replaces a piece of text in a file of the project.",
  instructions = "Read the file first and copy the text to replace exactly, with enough of its surroundings to occur once.",
  examples = ["replace_file_content(absolutePath = \"src/Main.kt\", oldText = \"val x = 1\", newText = \"val x = 2\")"],
)
@ToolResult("Whether the file was changed, and the lines added and removed.")
class ReplaceFileContentTool : Tool<ReplaceFileContentArgs> {
  override val name: String = "replace_file_content"
  override val serializationId: String = "FileEditPayload_ReplaceFileContentTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ReplaceFileContentArgs>>
    get() = FileEditPayload.serializer(ReplaceFileContentArgs.serializer())

  override fun createHandler(context: ToolContext, args: ReplaceFileContentArgs): ToolHandler =
    object : FileEditHandler<ReplaceFileContentArgs>(context, args, args.absolutePath) {
      override val explanation: String? = args.explanation

      override fun plan(before: String?): Planned {
        // Replacing needs an existing file.
        if (before == null) return refused("No such file: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        val (after, edit) =
          try {
            replace(before, args.absolutePath, Replacement(args.oldText, args.newText, args.replaceAll))
          } catch (e: IllegalArgumentException) {
            // A repeated occurrence becomes an invalid-arguments refusal with replace's message,
            // and a null result means the text was not found.
            return refused(e.message.orEmpty(), ToolExecutionStatus.INVALID_ARGUMENTS)
          } ?: return refused("The text to replace was not found in ${args.absolutePath}.", ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE)
        return Planned.Text(before, after, edit)
      }
    }
}

@Serializable
data class MultiReplaceFileContentArgs(
  @ToolArgument("The path of the file: absolute, or relative to the project root.") val absolutePath: String,
  @ToolArgument("The replacements, made in order, each in the text the ones before it left.") val replacements: List<Replacement>,
  @ToolArgument("Why the change is made, shown with it.") val explanation: String? = null,
)

@ToolDescription(
  summary = "Makes several replacements of text in one file of the project at once.",
  examples = ["multi_replace_file_content(absolutePath = \"src/Main.kt\", replacements = [{oldText = \"a()\", newText = \"b()\"}, {oldText = \"import x.a\", newText = \"import x.b\"}])"],
)
@ToolResult("Whether the file was changed, and the lines added and removed.")
class MultiReplaceFileContentTool : Tool<MultiReplaceFileContentArgs> {
  override val name: String = "multi_replace_file_content"
  override val serializationId: String = "FileEditPayload_MultiReplaceFileContentTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<MultiReplaceFileContentArgs>>
    get() = FileEditPayload.serializer(MultiReplaceFileContentArgs.serializer())

  override fun createHandler(context: ToolContext, args: MultiReplaceFileContentArgs): ToolHandler =
    object : FileEditHandler<MultiReplaceFileContentArgs>(context, args, args.absolutePath) {
      override val explanation: String? = args.explanation

      override fun plan(before: String?): Planned {
        if (before == null) return refused("No such file: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        var text: String = before
        // Each replacement works on the text the ones before it left, and the first failure
        // refuses the whole call, so nothing is written; the messages number replacements from 1.
        for ((index, replacement) in args.replacements.withIndex()) {
          text =
            try {
              replace(text, args.absolutePath, replacement)?.first
            } catch (e: IllegalArgumentException) {
              return refused("Replacement ${index + 1}: ${e.message}", ToolExecutionStatus.INVALID_ARGUMENTS)
            } ?: return refused("Replacement ${index + 1}: the text to replace was not found.", ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE)
        }
        // Replacements that cancel out, e.g. "a" to "b" and then "b" to "a", are refused. The plan
        // carries no single edit, so the history records the whole text.
        return if (text == before) refused("The replacements leave the file as it is.", ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT) else Planned.Text(before, text)
      }
    }
}

@Serializable
data class DeleteFileArgs(@ToolArgument("The paths of the files to delete: absolute, or relative to the project root.") val absolutePaths: List<String>)

@Serializable
data class DeleteFileToolPayload(override val args: DeleteFileArgs, override val fileEdits: List<FileEditResult> = emptyList()) :
  ToolCallPayload<DeleteFileArgs>, PathProviderPayload, MultiFileEditToolPayload {
  override val icon = null

  override val runningDisplayText: String
    get() = "Deleting ${args.absolutePaths.joinToString { File(it).name }}"

  override val completedDisplayText: String
    get() = "Deleted ${fileEdits.joinToString { it.displayFileName ?: File(it.absolutePath).name }}"

  /**
   * The paths are reported as given, before they are resolved.
   */
  override suspend fun getPaths(project: Project): List<File> = args.absolutePaths.map(::File)
}

@ToolDescription(summary = "Deletes files of the project.", examples = ["delete_file(absolutePaths = [\"app/src/main/java/com/example/Unused.kt\"])"])
@ToolResult("The files deleted.")
class DeleteFileTool : Tool<DeleteFileArgs> {
  override val name: String = "delete_file"
  override val serializationId: String = "DeleteFileToolPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<DeleteFileArgs>>
    get() = DeleteFileToolPayload.serializer()

  override fun createHandler(context: ToolContext, args: DeleteFileArgs): ToolHandler = Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: DeleteFileArgs) : ToolHandler {
    private val files = args.absolutePaths.map { context.resolveFile(it) }

    override suspend fun getPermissionRequest(): PermissionRequest? {
      val requests = files.mapNotNull { context.filePermissionRequest(it, FilePermission.Operation.DELETE) }
      // A single request is returned as it is. Several are merged into one that asks only for the
      // permissions all of them share, describes every path and joins their approval keys with
      // "|". With none, no permission is asked.
      return requests.singleOrNull()
        ?: requests.takeIf { it.isNotEmpty() }?.let { all ->
          object : AbstractPermissionRequest() {
            override val permissions: List<Permission> = all.map { it.permissions.toSet() }.reduce { a, b -> a intersect b }.toList()
            override val description: String = "Delete ${all.joinToString { it.path }}"
            override val approvalKey: String = all.joinToString("|") { it.approvalKey }
          }
        }
    }

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(DeleteFileToolPayload(args))
      for (file in files) {
        // Every file is checked before any is deleted, so one excluded or missing file stops the
        // whole call with nothing deleted.
        context.exclusionError(file)?.let { step.setResponse(it); return }
        if (!file.isFile) {
          step.setResponse(Response.error("No such file: ${file.path}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }
      }
      val edits =
        files.map { file ->
          val before = file.readText()
          // Each file's text is read and its deletion recorded as a change to empty text before
          // the file is removed, so the history keeps what the file held.
          val changed = context.changes.getChangesFor(virtualFileOnRecord(context, file), before)
          changed.record("", explanation = "Deleted")
          FileUtil.delete(file)
          FileEditResult(file.path, file.name, getDiffInfo(before, ""), 1, isDeletion = true)
        }
      step.updatePayload(DeleteFileToolPayload(args, edits))
      step.setResponse(Response.success("Deleted ${files.joinToString { it.path }}."))
    }
  }
}

@Serializable
data class MoveFileArgs(@ToolArgument("The paths of the files to move: absolute, or relative to the project root.") val sourcePaths: List<String>)

/**
 * The payload of a call that moves files: for each source path, in order, the result of deleting it
 * and the result of creating it at its target.
 */
@Serializable
data class MoveFileToolPayload(override val args: MoveFileArgs, override val fileEdits: List<FileEditResult> = emptyList()) :
  ToolCallPayload<MoveFileArgs>, MultiFileEditToolPayload {
  override val icon = null

  override val runningDisplayText: String
    get() = "Moving ${args.sourcePaths.joinToString { File(it).name }}"

  /**
   * Lists the sources by file name, as they were given.
   */
  override val completedDisplayText: String
    get() = "Moved ${args.sourcePaths.joinToString { File(it).name }}"
}

/*
 * Implements two read-only tools. read_file returns a file's text, either whole and capped at
 * MAX_READ_CHARS characters, or as a range of lines. read_file_outline lists the declarations PSI
 * finds in a file, a page of MAX_OUTLINE_ITEMS at a time. Both handlers resolve the path once when
 * made and ask to read it. In run, each first rewrites the payload with the resolved path, then
 * refuses excluded or missing files before reading.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.exclusionError
import com.google.aiplugin.agents.tools.filePermissionRequest
import com.google.aiplugin.agents.tools.resolveFile
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.PermissionRequest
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
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The most characters a read answers with; a longer file is read in line ranges. */
const val MAX_READ_CHARS = 100_000

@Serializable
data class ReadFileArgs(
  @ToolArgument("The path of the file: absolute, or relative to the project root.") val absolutePath: String,
  @ToolArgument("The first line to read, from 1; the file's start when left out.") val startLine: Int? = null,
  @ToolArgument("The last line to read; the file's end when left out.") val endLine: Int? = null,
)

/**
 * blob is Transient, so it is not serialized and comes back null from a saved payload.
 */
@Serializable
data class ReadFilePayload(
  override val args: ReadFileArgs,
  val displayName: String? = null,
  @Transient val blob: Blob? = null,
) : ToolCallPayload<ReadFileArgs>, PathProviderPayload {
  override val icon = null

  override val runningDisplayText: String
    get() = "Reading ${displayName ?: File(args.absolutePath).name}"

  override val completedDisplayText: String
    get() = "Read ${displayName ?: File(args.absolutePath).name}"

  /**
   * Reports the path in args, which is absolute only after run has rewritten the payload.
   */
  override suspend fun getPaths(project: Project): List<File> = listOf(File(args.absolutePath))
}

/**
 * The description interpolates MAX_READ_CHARS, which must stay a compile-time constant to be used
 * in an annotation.
 */
@ToolDescription(
  summary = "Reads a text file of the project, whole or in a range of lines.",
  description = "Reads the file at absolutePath. A file longer than $MAX_READ_CHARS characters is cut off; read it in ranges of lines.",
  examples = ["read_file(absolutePath = \"/path/to/project/app/build.gradle.kts\")", "read_file(absolutePath = \"src/Main.kt\", startLine = 40, endLine = 80)"],
)
@ToolResult("The file's text; for a range of lines, a header naming the range and the file's length, then the lines.")
class ReadFileTool : Tool<ReadFileArgs> {
  override val name: String = "read_file"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "ReadFilePayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ReadFileArgs>>
    get() = ReadFilePayload.serializer()

  override fun createHandler(context: ToolContext, args: ReadFileArgs): ToolHandler = Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: ReadFileArgs) : ToolHandler {
    private val file = context.resolveFile(args.absolutePath)

    override suspend fun getPermissionRequest(): PermissionRequest? = context.filePermissionRequest(file, FilePermission.Operation.READ)

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // The display name is the resolved file's name, such as Main.kt.
      step.updatePayload(ReadFilePayload(args.copy(absolutePath = file.path), file.name))
      step.setResponse(read())
    }

    private fun read(): Response {
      // Exclusion is checked before existence, so an excluded path gets the exclusion error
      // whether or not it exists.
      context.exclusionError(file)?.let { return it }
      if (!file.exists()) return Response.error("No such file: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      if (file.isDirectory) return Response.error("${args.absolutePath} is a folder; list_files lists it.", ToolExecutionStatus.ERR_FILE_IS_DIRECTORY)
      // The whole file is read into memory as UTF-8 before any cut. Only an IOException becomes an
      // error response.
      val text = try { file.readText() } catch (e: java.io.IOException) { return Response.error("Cannot read ${args.absolutePath}: ${e.message}", ToolExecutionStatus.ERR_IO_EXCEPTION) }
      // With no range, the cap is by characters: a 250,000-character file answers with its first
      // 100,000 characters and a note giving both totals.
      if (args.startLine == null && args.endLine == null) {
        return Response.success(
          if (text.length <= MAX_READ_CHARS) text
          else text.take(MAX_READ_CHARS) + "\n\n(Cut off: the file has ${text.length} characters and ${text.lines().size} lines; read the rest in ranges of lines.)"
        )
      }
      // lines() splits on LF, CRLF and CR, and a trailing newline adds an empty last line. So a,
      // newline, b, newline counts as 3 lines.
      val lines = text.lines()
      val start = args.startLine ?: 1
      // A missing startLine means 1, and endLine is clamped to the file. For example, 40 to 500 on
      // a 120-line file reads 40 to 120.
      val end = minOf(args.endLine ?: lines.size, lines.size)
      // A start below 1, past the last line or after the end is refused, for example startLine 130
      // on a 120-line file.
      if (start < 1 || start > end) {
        return Response.error("Invalid line range $start-${args.endLine}: the file has ${lines.size} lines.", ToolExecutionStatus.ERR_INVALID_LINE_RANGE)
      }
      return Response.success("Lines $start-$end of ${lines.size}:\n" + lines.subList(start - 1, end).joinToString("\n").take(MAX_READ_CHARS))
    }
  }
}

@Serializable
data class ReadFileOutlineArgs(
  @ToolArgument("The path of the file: absolute, or relative to the project root.") val absolutePath: String,
  @ToolArgument("How many items of the outline to skip, to page through a long one.") val itemOffset: Int = 0,
)

/** One declaration of an outline: how deep it is nested, its signature and its lines (from 1). */
@Serializable data class ReadFileOutlineItem(val indent: Int, val signature: String, val lineRange: Pair<Int, Int>?)

/**
 * items and totalItems are filled in after the read, so the card can show the page and the count.
 */
@Serializable
data class ReadFileOutlinePayload(
  override val args: ReadFileOutlineArgs,
  val displayFileName: String? = null,
  val items: List<ReadFileOutlineItem> = emptyList(),
  val totalItems: Int = 0,
) : ToolCallPayload<ReadFileOutlineArgs>, PathProviderPayload {
  override val icon = null

  override val runningDisplayText: String
    get() = "Reading the outline of ${displayFileName ?: File(args.absolutePath).name}"

  override val completedDisplayText: String
    get() = "Read the outline of ${displayFileName ?: File(args.absolutePath).name}"

  override suspend fun getPaths(project: Project): List<File> = listOf(File(args.absolutePath))
}

@ToolDescription(
  summary = "Lists the declarations of a Java or Kotlin file (classes, functions, properties, fields) with their signatures and lines.",
  instructions = "Read a file's outline before reading a large file, then read the lines you need.",
  examples = ["read_file_outline(absolutePath = \"app/src/main/java/com/example/MainActivity.kt\")"],
)
@ToolResult("One declaration a line, indented by nesting: its signature and its line range.")
class ReadFileOutlineTool : Tool<ReadFileOutlineArgs> {
  override val name: String = "read_file_outline"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "ReadFileOutlinePayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ReadFileOutlineArgs>>
    get() = ReadFileOutlinePayload.serializer()

  override fun createHandler(context: ToolContext, args: ReadFileOutlineArgs): ToolHandler = Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: ReadFileOutlineArgs) : ToolHandler {
    private val file = context.resolveFile(args.absolutePath)

    override suspend fun getPermissionRequest(): PermissionRequest? = context.filePermissionRequest(file, FilePermission.Operation.READ)

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Made with the resolved path before any check, so the card shows the file even when it is
      // refused.
      val payload = ReadFileOutlinePayload(args.copy(absolutePath = file.path), file.name)
      step.updatePayload(payload)
      context.exclusionError(file)?.let { step.setResponse(it); return }
      val virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file)
      if (virtualFile == null || virtualFile.isDirectory) {
        step.setResponse(Response.error("No such file: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        return
      }
      val all =
        readAction {
          // A file without PSI gives an empty list, and so the no-declarations answer.
          PsiManager.getInstance(context.project).findFile(virtualFile)?.let { StructureItem.getStructureItems(it) }.orEmpty()
            .map { ReadFileOutlineItem(it.indent, it.signature, it.lineRange) }
        }
      // Takes one page: the first itemOffset items are skipped and at most MAX_OUTLINE_ITEMS are
      // kept. drop throws on a negative offset, and an offset past the end leaves the page empty.
      val items = all.drop(args.itemOffset).take(MAX_OUTLINE_ITEMS)
      step.updatePayload(payload.copy(items = items, totalItems = all.size))
      // Tested on the whole outline, so only a file with no declarations gets this message. An
      // empty page past the end answers with empty text.
      if (all.isEmpty()) {
        step.setResponse(Response.success("No declarations found in ${file.name}."))
        return
      }
      val text = items.joinToString("\n") { item -> "  ".repeat(item.indent) + item.signature + (item.lineRange?.let { " (lines ${it.first}-${it.second})" } ?: "") }
      // Counts the items after this page. For example, 450 items from offset 200 leave 50, and the
      // note points to offset 400.
      val rest = all.size - args.itemOffset - items.size
      step.setResponse(Response.success(if (rest > 0) "$text\n\n($rest more items; read them with itemOffset = ${args.itemOffset + items.size}.)" else text))
    }
  }

  companion object {
    const val MAX_OUTLINE_ITEMS = 200
  }
}

/*
 * Copies a binary file through the IntelliJ virtual file system as an agent tool step, after
 * checking that both paths lie inside the project. The handler checks the source, then tests each
 * path against the project base path, the content index, the content roots and the VCS roots, with
 * the temp directory also accepted for sources. Inside one write action it creates the parent
 * directory, removes an existing target when overwrite allows it, and copies the file. It then
 * refreshes the new file, schedules it for VCS addition, and records a JSON response with the
 * copied size; failures set an error response on the step and end the run.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Tool to securely copy a source binary file (e.g. PNG) to a target path using IntelliJ VFS. */
@ToolDescription(
    summary = "Copies a binary file (e.g. golden PNG asset) using IntelliJ VFS so the IDE indexes and tracks it.",
    description = "Copies a binary file from sourceFilePath to targetFilePath using IntelliJ Virtual File System (VFS) APIs, " +
      "ensuring the IDE Virtual File System indexes and tracks the newly created file immediately.",
    instructions = "Pass sourceFilePath and targetFilePath as absolute paths. Set overwrite=true to replace an existing " +
      "target file (defaults to false). Use this tool when seeding or duplicating binary files (such as golden images).",
    examples = ["copy_binary_file(sourceFilePath = \"/path/to/golden.png\", targetFilePath = \"/path/to/golden_compose.png\", overwrite = true)"]
)
/**
 * Each call gets a fresh Handler bound to that call's context and arguments; the tool itself holds
 * no per-call state.
 */
internal class CopyBinaryFileTool : Tool<CopyBinaryFileArgs> {
  override val name: String = "copy_binary_file"

  override fun createHandler(context: ToolContext, args: CopyBinaryFileArgs): ToolHandler = Handler(context, args)

  /**
   * The arguments travel wrapped in a SimplePayload, and a new serializer is built on each access
   * of this getter.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<CopyBinaryFileArgs>>
    get() = SimplePayload.serializer(CopyBinaryFileArgs.serializer())

  override val serializationId: String = "SimplePayload_CopyBinaryFileTool_v1"

  /**
   * One Handler serves one tool call, so its args stay fixed for the whole run.
   */
  private class Handler(
    private val context: ToolContext,
    private val args: CopyBinaryFileArgs
  ) : ToolHandler {

    /**
     * The order of checks matters: existence, then project boundaries for source and target, then
     * parent, then VFS lookup. Only after all of these pass does any write happen.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // absoluteFile resolves a relative path against the JVM working directory, so later checks
      // always see a full path.
      val sourceFile = File(args.sourceFilePath).absoluteFile
      val sourceFileName = sourceFile.name

      // The payload is posted before any check runs, so its progress text appears whatever the
      // outcome.
      step.updatePayload(
        SimplePayload(
          args = args,
          thinking = "Copying binary file $sourceFileName",
          progressText = "Copied binary file $sourceFileName to ${args.targetFilePath}"
        )
      )

      // 1. Verify source file exists and is a file.
      if (!sourceFile.exists() || !sourceFile.isFile()) {
        // A missing path and a directory both end here with ERR_FILE_NOT_FOUND.
        step.setResponse(
          Response.error(
            message = "Source file does not exist or is not a file: ${args.sourceFilePath}",
            status = ToolExecutionStatus.ERR_FILE_NOT_FOUND
          )
        )
        return
      }

      // 2. Source and target must lie within the project's boundaries.
      val sourceAllowed = isPathAllowedByProjectSystem(context.project, sourceFile.absolutePath, isSource = true)
      // isSource = true lets a source under the system temp directory pass even when it is outside
      // every project root.
      if (!sourceAllowed) {
        step.setResponse(
          Response.error(
            message = "Security Violation: sourceFilePath is outside registered project system boundaries: " +
                      "${args.sourceFilePath}",
            status = ToolExecutionStatus.ERROR_OCCURRED
          )
        )
        return
      }

      val targetFile = File(args.targetFilePath).absoluteFile
      // The target may not exist yet; the boundary check then resolves its nearest existing
      // ancestor, and the temp directory is not accepted.
      val targetAllowed = isPathAllowedByProjectSystem(context.project, targetFile.absolutePath, isSource = false)
      if (!targetAllowed) {
        step.setResponse(
          Response.error(
            message = "Security Violation: targetFilePath is outside registered project system boundaries: " +
                      "${args.targetFilePath}",
            status = ToolExecutionStatus.ERROR_OCCURRED
          )
        )
        return
      }

      // 3. The target must have a parent directory.
      val targetParentDir = targetFile.parentFile
      // After absoluteFile, parentFile is null only for a filesystem root such as "/".
      if (targetParentDir == null) {
        step.setResponse(
          Response.error(
            message = "Target directory has no valid parent: ${args.targetFilePath}",
            status = ToolExecutionStatus.ERR_IO_EXCEPTION
          )
        )
        return
      }

      val lfs = LocalFileSystem.getInstance()
      // The refresh makes the VFS pick up a source written outside the IDE, which a plain find
      // could miss.
      val sourceVFile = lfs.refreshAndFindFileByIoFile(sourceFile)
      if (sourceVFile == null) {
        step.setResponse(
          Response.error(
            message = "Could not obtain VirtualFile for source path: ${args.sourceFilePath}",
            status = ToolExecutionStatus.ERR_FILE_NOT_FOUND
          )
        )
        return
      }

      val targetFileName = targetFile.name

      try {
        // canonicalPath resolves symlinks and "..", and it can throw IOException; the catch below
        // reports that as ERR_IO_EXCEPTION.
        val sourceCanonicalPath = sourceFile.canonicalPath
        val targetCanonicalPath = targetFile.canonicalPath

        // A copy onto itself is reported as success with size 0 and no write. Going on would
        // delete the existing target, which is the source itself, before copying.
        if (sourceCanonicalPath == targetCanonicalPath) {
          val responsePayload = CopyBinaryFileResponse(
            status = "SUCCESS",
            sourceFile = sourceFile.absolutePath,
            targetFile = targetFile.absolutePath,
            fileSizeBytes = 0L
          )
          step.setResponse(Response.success(jsonSerializer.encodeToString(CopyBinaryFileResponse.serializer(), responsePayload)))
          return
        }

        // VFS changes need a write action; the parent directory and the new file are passed out as
        // a pair for the steps that follow.
        val (targetParentVDir, createdTargetVFile) = writeAction {
          // Create the parent directory using VFS if missing.
          val parentVDir = VfsUtil.createDirectoryIfMissing(targetParentDir.absolutePath)
                                   ?: throw IllegalStateException("Failed to create target parent directory: ${targetParentDir.absolutePath}")

          // Check if target exists.
          val existingTarget = parentVDir.findChild(targetFileName)
          // A thrown exception here leaves the block before anything is deleted or copied.
          if (existingTarget != null) {
            if (existingTarget.isDirectory) {
              // Directories are never replaced, even with overwrite set.
              throw IllegalStateException("Target path is a directory, refusing to overwrite directory with file: ${args.targetFilePath}")
            }
            if (!args.overwrite) {
              throw IllegalStateException("Target file already exists and overwrite is false: ${args.targetFilePath}")
            }
            // The old target is removed only after both checks pass, with this action as the
            // requestor.
            existingTarget.delete(this)
          }

          // Perform the clean binary copy through VFS.
          val createdTarget = VfsUtil.copyFile(this, sourceVFile, parentVDir, targetFileName)
          Pair(parentVDir, createdTarget)
        }

        // Refresh the new file and its parent directory in VFS.
        val absoluteFiles = listOf(createdTargetVFile, targetParentVDir)
        // The refresh covers both the new file and its parent, so the parent's child list includes
        // the copy.
        lfs.refreshFiles(absoluteFiles)

        // Schedule the new file for addition if it is under version control.
        val vcs = readAction { ProjectLevelVcsManager.getInstance(context.project).getVcsFor(createdTargetVFile) }
        // vcs is null when no VCS root covers the file, and checkinEnvironment may be null, so
        // either case simply skips scheduling.
        if (vcs != null) {
          val checkinEnvironment = vcs.checkinEnvironment
          checkinEnvironment?.scheduleUnversionedFilesForAddition(listOf(createdTargetVFile))
        }

        // The size comes from the VFS copy, not from the source file on disk.
        val responsePayload = CopyBinaryFileResponse(
          status = "SUCCESS",
          sourceFile = sourceFile.absolutePath,
          targetFile = targetFile.absolutePath,
          fileSizeBytes = createdTargetVFile.length
        )

        step.setResponse(Response.success(jsonSerializer.encodeToString(CopyBinaryFileResponse.serializer(), responsePayload)))
      } catch (e: Exception) {
        // Any exception from canonical paths, the write action, the refresh or the VCS call lands
        // here; a null exception message shows as "null".
        step.setResponse(
          Response.error(
            message = "Failed to copy binary file from ${args.sourceFilePath} to ${args.targetFilePath}: ${e.message}",
            status = ToolExecutionStatus.ERR_IO_EXCEPTION
          )
        )
      }
    }

    /**
     * It returns null instead of throwing, and callers treat null as "not allowed" or skip that
     * root.
     */
    private fun getCanonicalFileSafe(file: File): File? {
      return try {
        file.canonicalFile
      } catch (e: Exception) {
        null
      }
    }

    /**
     * Each test runs in turn and the first match returns true. For example, with base path /p,
     * "/p/a/../b.png" canonicalizes to /p/b.png and passes at the base-path test.
     */
    private suspend fun isPathAllowedByProjectSystem(project: Project, path: String, isSource: Boolean): Boolean {
      val canonicalFile = getCanonicalFileSafe(File(path)) ?: return false

      // Project roots and the content-index answer are read together under one read action; the
      // path comparisons that follow run outside it.
      val info = readAction {
        val basePath = project.basePath
        val contentRoots = ProjectRootManager.getInstance(project).contentRoots.map { it.path }
        // VCS roots without a path are dropped rather than failing the mapping.
        val vcsRoots = ProjectLevelVcsManager.getInstance(project).allVcsRootsDoNotUse.mapNotNull {
          it.path?.path
        }

        // Find the nearest existing ancestor known to VFS.
        val lfs = LocalFileSystem.getInstance()
        // Walk up from the canonical path until the VFS knows a file. With target /p/app/new/x.png
        // and no /p/app/new yet, this resolves /p/app.
        var resolvedFile: VirtualFile? = null
        var fileToFind: File? = canonicalFile
        while (fileToFind != null && resolvedFile == null) {
          resolvedFile = lfs.findFileByIoFile(fileToFind)
          fileToFind = fileToFind.parentFile
        }

        // Content-index membership is taken from that ancestor, so a new file inherits the answer
        // of its nearest existing folder.
        val isContent = resolvedFile != null && ProjectRootManager.getInstance(project).fileIndex.isInContent(resolvedFile)

        ProjectRootsInfo(
          basePath = basePath,
          contentRootPaths = contentRoots,
          vcsRootPaths = vcsRoots,
          isInContentIndex = isContent
        )
      }

      // isAncestor with strict = false also accepts the base path itself.
      info.basePath?.let { basePathStr ->
        val basePathFile = getCanonicalFileSafe(File(basePathStr))
        if (basePathFile != null && FileUtil.isAncestor(basePathFile, canonicalFile, false)) {
          return true
        }
      }

      if (info.isInContentIndex) return true

      // Content roots may lie outside the base path, so they are checked separately.
      if (info.contentRootPaths.any { root ->
          val rootFile = getCanonicalFileSafe(File(root))
          rootFile != null && FileUtil.isAncestor(rootFile, canonicalFile, false)
        }) return true

      if (info.vcsRootPaths.any { root ->
          val rootFile = getCanonicalFileSafe(File(root))
          rootFile != null && FileUtil.isAncestor(rootFile, canonicalFile, false)
        }) return true

      // Sources may also come from the system temp directory.
      if (isSource) {
        // The temp directory counts only for sources; a target there is rejected unless another
        // rule matched.
        val tmpDir = getCanonicalFileSafe(File(System.getProperty("java.io.tmpdir")))
        if (tmpDir != null && FileUtil.isAncestor(tmpDir, canonicalFile, false)) return true
      }
      // No root, index entry or temp-directory match applies, so the path is refused.
      return false
    }
  }

  /**
   * It holds a snapshot of project state taken under the read lock, so the comparisons do not need
   * the lock.
   */
  private data class ProjectRootsInfo(
    val basePath: String?,
    val contentRootPaths: List<String>,
    val vcsRootPaths: List<String>,
    val isInContentIndex: Boolean
  )

  companion object {
    /**
     * Fields left at their defaults and null fields are omitted from the JSON, and the output is
     * indented.
     */
    private val jsonSerializer = Json {
      prettyPrint = true
      encodeDefaults = false
      explicitNulls = false
    }
  }
}

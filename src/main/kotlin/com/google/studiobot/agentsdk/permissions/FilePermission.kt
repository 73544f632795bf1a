/*
 * Models file permissions and the request an agent raises to touch one file. A
 * FilePermissionRequest picks, from the shared file permissions, those that match its operation,
 * location and file type. It also gives the text the user sees and the key under which an approval
 * is remembered.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** Leave to [operation] files, in the project only or anywhere, of one [fileType] or of any. */
data class FilePermission(
  override val key: String,
  override val name: String,
  override val description: String,
  val operation: Operation,
  val inProjectOnly: Boolean,
  val fileType: FileType? = null,
) : Permission {
  enum class Operation {
    READ,
    WRITE,
    DELETE,
  }

  /** Scripts and build files run code when used, so writing them is a permission of its own. */
  enum class FileType {
    REGULAR,
    EXECUTABLE;

    companion object {
      private val EXECUTABLE_EXTENSIONS = setOf("sh", "bash", "zsh", "bat", "cmd", "ps1", "py", "rb", "pl", "gradle", "kts", "jar")

      /**
       * The extension alone decides for any operation: "build.gradle.kts" (extension kts) is
       * executable even when read. Otherwise the executable bit counts only for an existing
       * regular file that is being written or deleted.
       */
      fun getFileType(file: File, operation: Operation): FileType =
        if (file.extension.lowercase() in EXECUTABLE_EXTENSIONS || (operation != Operation.READ && file.isFile && file.canExecute())) EXECUTABLE
        else REGULAR
    }
  }
}

/** Leave to read, write or delete the file at [path]; a write carries the [newContent] and its [diff] for the user to see. */
class FilePermissionRequest(
  val context: PermissionChecker.Context,
  val path: String,
  val file: File,
  val operation: FilePermission.Operation,
  val fileType: FilePermission.FileType,
  val virtualFile: VirtualFile?,
  val newContent: String? = null,
  val diff: String? = null,
) : AbstractPermissionRequest() {
  /**
   * False when the project has no base path; the base directory itself counts as inside.
   */
  fun isInProject(project: Project = context.project): Boolean =
    project.basePath?.let { FileUtil.isAncestor(File(it), file, false) } == true

  fun getAiExclusionStatus(): AiExcludeService.ExclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(file.toPath())

  /**
   * Example: writing a regular file inside the project matches both write permissions, since the
   * executable one has no file type. An executable file matches only that one, and any write
   * outside the project matches none.
   */
  override val permissions: List<Permission>
    get() =
      listOf(
          SharedPermissions.READ_PROJECT_FILE_PERMISSION,
          SharedPermissions.READ_FILE_PERMISSION,
          SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
          SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
          SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
        )
        .filter { it.operation == operation && (!it.inProjectOnly || isInProject()) && (it.fileType == null || it.fileType == fileType) }

  override val description: String
    get() =
      when (operation) {
        FilePermission.Operation.READ -> "Read $path"
        // Decided each time it is read, so the text changes once the file has been created.
        FilePermission.Operation.WRITE -> if (file.exists()) "Change $path" else "Create $path"
        FilePermission.Operation.DELETE -> "Delete $path"
      }

  /**
   * For example "file.write:/p/app/Main.kt"; the content and diff do not enter the key.
   */
  override val approvalKey: String
    get() = "file.${operation.name.lowercase()}:${FileUtil.toSystemIndependentName(file.absolutePath)}"
}

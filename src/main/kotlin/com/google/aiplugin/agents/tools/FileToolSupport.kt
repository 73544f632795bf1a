/*
 * Gives every file tool the same three steps. It turns the model's path into an absolute file,
 * refuses files left out by .aiexclude or .gitignore, and builds the permission request the user
 * is asked. Tools build the request first and check exclusion again when they run, because a null
 * request only means there is nothing to ask.
 */
package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

/** [path] as a file: absolute, or relative to the project's folder. */
fun ToolContext.resolveFile(path: String): File {
  val file = File(path.trim())
  // The path is trimmed, made absolute against the project folder (or the working folder when the
  // project has none) and normalized. For example, " app/../build.gradle " with base /p gives
  // /p/build.gradle.
  return (if (file.isAbsolute) file else File(project.basePath ?: ".", path.trim())).normalize().absoluteFile
}

/** The refusal of a tool call on [file] when `.aiexclude` (or, unless allowed, `.gitignore`) leaves it out; null when the file may be used. */
fun ToolContext.exclusionError(file: File): Response? =
  when (val status = AiExcludeService.getInstance(project).getExclusionStatus(file.toPath())) {
    // For the other statuses, isBlocked decides from the permissions whether the rule holds.
    AiExcludeService.ExclusionStatus.NOT_EXCLUDED -> null
    else ->
      if (!status.isBlocked(permissions)) null
      else if (status == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE)
        Response.error("${file.path} is excluded from AI by an .aiexclude file.", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
      else Response.error("${file.path} is ignored by .gitignore.", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
  }

/** Leave to [operation] [file]; null when the file is refused anyway, so there is nothing to ask. */
fun ToolContext.filePermissionRequest(file: File, operation: FilePermission.Operation, newContent: String? = null, diff: String? = null): FilePermissionRequest? {
  // findFileByIoFile may give null, for example for a file not created yet.
  if (exclusionError(file) != null) return null
  return FilePermissionRequest(
    PermissionChecker.Context(project, permissions),
    file.path,
    file,
    operation,
    FilePermission.FileType.getFileType(file, operation),
    LocalFileSystem.getInstance().findFileByIoFile(file),
    newContent,
    diff,
  )
}

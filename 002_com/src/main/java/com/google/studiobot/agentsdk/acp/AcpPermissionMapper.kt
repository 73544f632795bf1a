package com.google.studiobot.agentsdk.acp

import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.PermissionSubject
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.SimplePermission
import com.google.studiobot.agentsdk.permissions.UrlPermission
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File

/**
 * Centralized mapper that converts ACP permission requests into SDK permission requests.
 *
 * This acts as a bridge between the external AI agent's permission system (ACP) and the
 * internal IntelliJ-based IDE's permission system.
 */
object AcpPermissionMapper {
  /**
   * Maps an [AcpPermissionRequest] to a [AbstractPermissionRequest].
   *
   * @param request The raw permission request from ACP transport.
   * @param project The IntelliJ project for path resolution and VFS access.
   * @param dialect The agent-specific dialect for classifying the request.
   * @param permissionChecker Optional checker for policy-based file guardrails.
   */
  suspend fun mapToPermissionRequest(
    request: AcpPermissionRequest,
    project: Project,
    dialect: AcpDialect,
    permissionChecker: PermissionChecker? = null,
  ): AbstractPermissionRequest {
    // Every subject kind the dialect can return must map here, because the when is used as an
    // expression.
    return when (val subject = dialect.classify(request)) {
      is PermissionSubject.File -> mapFileRequest(subject, project, permissionChecker)
      is PermissionSubject.Command -> mapExecuteRequest(subject, project)
      is PermissionSubject.Network -> {
        UrlPermission.UrlPermissionRequest(subject.url)
      }
      is PermissionSubject.Opaque -> {
        // Lowercasing makes the permission key case-insensitive, so "Grep" and "grep" share one
        // key while the name keeps the original casing.
        val key = subject.displayName.lowercase()
        val description = "Allows execution of ACP tool: ${subject.displayName}"
        val icon = ToolIconEnum.EXECUTE
        SimplePermission.SimplePermissionRequest(
          SimplePermission(
            key = "acp.tool.$key",
            name = subject.displayName,
            description = description,
            icon = icon,
            isDynamic = true,
          )
        )
      }
    }
  }

  private suspend fun mapFileRequest(
    subject: PermissionSubject.File,
    project: Project,
    checkerOverride: PermissionChecker?,
  ): FilePermissionRequest {
    val rawPath = subject.path
    val filePath = resolvePath(rawPath, project)
    val file = File(filePath)
    val fileType = FilePermission.FileType.getFileType(file, subject.operation)

    // Use provided checker or create a default one
    val checkerResolved =
      checkerOverride
        ?: try {
          PermissionChecker(project)
        } catch (e: Throwable) {
          // If instantiation fails, fall back to empty settings
          PermissionChecker(project, PermissionSettings())
        }
    val context = PermissionChecker.Context(project, checkerResolved)
    // Only regular files are looked up, so a directory path leaves virtualFile null.
    val virtualFile = findVirtualFile(filePath, project = project)?.takeUnless { it.isDirectory }

    return FilePermissionRequest(
      context = context,
      path = filePath,
      file = file,
      operation = subject.operation,
      fileType = fileType,
      virtualFile = virtualFile,
      newContent = subject.newContent,
      diff = subject.diff,
    )
  }

  private fun mapExecuteRequest(
    subject: PermissionSubject.Command,
    project: Project,
  ): ExecutePermission.ExecutePermissionRequest {
    // An explicit workDir is resolved like a file path; with none, the project base path is used,
    // and the result is null when both are absent.
    val resolvedWorkDir = subject.workDir?.let { File(resolvePath(it, project)) } ?: project.basePath?.let { File(it) }

    return ExecutePermission.ExecutePermissionRequest(
      commandLine = subject.command,
      shell = subject.shell,
      workDir = resolvedWorkDir,
      toolName = subject.toolName,
    )
  }

  /**
   * Returns a normalized absolute path with '/' separators. Blank input is returned unchanged, so
   * an empty path never resolves to the project root. Relative paths resolve against
   * project.basePath, or against the process working directory when the project has no base path,
   * e.g. "src/A.kt" with base "/p" gives "/p/src/A.kt".
   */
  private fun resolvePath(path: String, project: Project): String {
    if (path.isBlank()) return path

    // Expand tilde (~) using IntelliJ's built-in utility
    val expanded = OSAgnosticPathUtil.expandUserHome(path)

    // Convert file: URLs to paths
    val cleanPath = if (expanded.startsWith("file:", ignoreCase = true)) {
      VirtualFileManager.extractPath(expanded)
    } else {
      expanded
    }

    // Both checks are used so a path counts as absolute if either the OS-agnostic rule or
    // java.io.File on this OS accepts it.
    if (OSAgnosticPathUtil.isAbsolute(cleanPath) || File(cleanPath).isAbsolute) {
      return FileUtil.toSystemIndependentName(File(cleanPath).absolutePath)
    }

    // A relative path with no project base path falls back to the JVM working directory.
    val projectPath = project.basePath
    if (projectPath == null) {
      return FileUtil.toSystemIndependentName(File(cleanPath).absolutePath)
    }

    return FileUtil.toSystemIndependentName(File(projectPath, cleanPath).absolutePath)
  }
}

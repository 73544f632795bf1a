/*
 * Defines how agents learn whether a file is excluded and why, with the implementation taken from
 * the project's services. Virtual files go through their path. isBlocked turns a status into a yes
 * or no using the caller's permissions.
 */
package com.google.studiobot.agentsdk.permissions

import com.android.studio.ml.api.AiExcludeServiceImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths

/** Tells which files agents must leave alone: those an `.aiexclude` file covers, and those `.gitignore` leaves out. */
interface AiExcludeService {
  enum class ExclusionStatus {
    NOT_EXCLUDED,
    EXCLUDED_BY_AIEXCLUDE,
    EXCLUDED_BY_GITIGNORE,
  }

  fun getExclusionStatus(path: Path): ExclusionStatus

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus = getExclusionStatus(Paths.get(file.path))

  /**
   * Counts only .aiexclude exclusion; a file that only .gitignore leaves out gives false.
   */
  fun isFileExcluded(file: VirtualFile): Boolean = isFileExcluded(Paths.get(file.path))

  /** Whether an `.aiexclude` file covers [path]. */
  fun isFileExcluded(path: Path): Boolean = getExclusionStatus(path) == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE

  companion object {
    /**
     * Returns the project-level service registered as AiExcludeServiceImpl.
     */
    fun getInstance(project: Project): AiExcludeService = project.service<AiExcludeServiceImpl>()
  }
}

/** Whether the file may not be used: `.aiexclude` always blocks it, `.gitignore` unless ignored files may be accessed. */
fun AiExcludeService.ExclusionStatus.isBlocked(permissions: PermissionChecker): Boolean =
  when (this) {
    AiExcludeService.ExclusionStatus.NOT_EXCLUDED -> false
    AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> true
    AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> !permissions.isGranted(SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION)
  }

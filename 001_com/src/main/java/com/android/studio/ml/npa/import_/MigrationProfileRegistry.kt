package com.android.studio.ml.npa.import_

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** Registry of all supported [MigrationProfile] types. */
object MigrationProfileRegistry {
  /**
   * List of migration profiles types to detect and match. Listed in order of priority for tie
   * breaking.
   */
  val SUPPORTED_SOURCE_PROFILES: List<SourceMigrationProfile> =
    listOf(
      IosSourceMigrationProfile,
      ReactNativeSourceMigrationProfile,
      FlutterSourceMigrationProfile,
    )

  /** List of migration targets a project can be migrated to. */
  val SUPPORTED_TARGET_PROFILES: List<TargetMigrationProfile> =
    listOf(AndroidTargetMigrationProfile, KmpTargetMigrationProfile)

  /**
   * Detects applicable [SourceMigrationProfile] and returns the highest priority match for it.
   * @param dir The input directory to migrate
   * @return The matching [SourceMigrationProfile]; `null` on no match.
   */
  fun detectSourceMigrationProfile(dir: VirtualFile?): SourceMigrationProfile? {
    // A missing or non-directory path yields null rather than running any profile matcher.
    if (dir == null || !dir.exists() || !dir.isDirectory) return null
    // List order settles ties: the earliest matching profile wins even if later ones also match.
    return SUPPORTED_SOURCE_PROFILES.firstOrNull { it.isMatch(dir) }
  }

  /**
   * Detects applicable [SourceMigrationProfile] and returns the highest priority match for the same
   * project.
   * @param path The path of input directory to migrate
   * @return The matching [SourceMigrationProfile]; `null` on no match.
   */
  fun detectSourceMigrationProfile(path: String?): SourceMigrationProfile? {
    if (path == null) return null
    val dir = LocalFileSystem.getInstance().findFileByPath(path) ?: return null
    return detectSourceMigrationProfile(dir)
  }

  fun detectMigrationProfiles(
    project: Project
  ): Pair<SourceMigrationProfile?, TargetMigrationProfile> {
    val properties = PropertiesComponent.getInstance(project)
    val sourceProfileName = properties.getValue("GEMINI_MIGRATION_SOURCE_PROJECT_TYPE")
    val targetProfileName = properties.getValue("GEMINI_MIGRATION_TARGET_PROJECT_TYPE")

    // A stored project-type name takes precedence; detection on disk runs only when it is absent
    // or matches no supported source.
    val source =
      SUPPORTED_SOURCE_PROFILES.firstOrNull { it.projectType.name == sourceProfileName }
        ?: run {
          val relativePath = ".migration/import/source"
          // The guessed project directory is tried first; the refreshing lookup under basePath
          // covers a directory that the virtual file system has not seen yet.
          val sourceDir =
            ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(relativePath)
              ?: project.basePath?.let {
                LocalFileSystem.getInstance().refreshAndFindFileByPath("$it/$relativePath")
              }
          runReadAction { detectSourceMigrationProfile(sourceDir) }
        }
    // An unknown or missing stored target name falls back to Android, so target is never null
    // while source may be.
    val target =
      SUPPORTED_TARGET_PROFILES.firstOrNull { it.projectType.name == targetProfileName }
        ?: AndroidTargetMigrationProfile

    return Pair(source, target)
  }
}

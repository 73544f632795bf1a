/*
 * Holds the shared vocabulary of the layout migration flow: phase titles, step identifiers, the
 * progress UI name, and the two permission lists handed to sub-agents. It also has helpers that
 * render the phase list and locate the artifacts directory on disk. getPhaseList builds prompt
 * text with the step IDs in it, so those constants and the rendered phases must stay in agreement.
 * getArtifactsDirectory decides where reports are read and written. It prefers the canonical
 * project path and falls back to the user home directory, and the three path-using agent factories
 * in this package all call it.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.intellij.openapi.project.Project
import java.io.File

/**
 * Constants, path management utilities, and migration steps definitions for the Layout Migration Agent.
 */
object LayoutMigrationConstants {
  /**
   * The rendered text in getPhaseList spells these titles out literally instead of interpolating
   * them, so editing a title here does not change the prompt text.
   */
  const val PHASE_DISCOVERY = "Discovery & Planning"
  const val PHASE_BASELINE_SCREENSHOTS = "Baseline Screenshot Test Creation"
  const val PHASE_CODE_MIGRATION = "Code Migration"
  const val PHASE_VISUAL_PARITY = "Visual Parity Verification"
  const val PHASE_FUNCTIONAL_PARITY = "Functional Parity Adaptation"
  const val PHASE_CLEANUP = "Clean-up & Final Verification"

  /**
   * These IDs are interpolated into getPhaseList. The declaration order puts visual parity before
   * functional parity, but the rendered list numbers functional parity 4 and visual parity 5.
   */
  const val STEP_ID_DISCOVERY = "DISCOVERY_PLANNING"
  const val STEP_ID_BASELINE_SCREENSHOTS = "BASELINE_SCREENSHOTS"
  const val STEP_ID_CODE_MIGRATION = "CODE_MIGRATION"
  const val STEP_ID_VISUAL_PARITY = "VISUAL_PARITY"
  const val STEP_ID_FUNCTIONAL_PARITY = "FUNCTIONAL_PARITY"
  const val STEP_ID_CLEANUP = "CLEANUP_VERIFICATION"

  const val PROGRESS_UI_NAME = "View to Compose Migration"

  /**
   * This list adds executable-file writes, deletion and execution to the scoped list.
   * InteractionMigrationAgent and ScreenshotAgent use it because they build or run tests.
   */
  val EXECUTION_SUBAGENT_PERMISSIONS: List<com.google.studiobot.agentsdk.permissions.Permission> =
    listOf(
      com.google.studiobot.agentsdk.permissions.SharedPermissions.READ_PROJECT_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.READ_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.EXECUTE_PERMISSION,
    )

  /**
   * Read and write access plus git-ignored files, with no delete or execute. The theme and
   * functional analysis agents use it.
   */
  val SCOPED_WRITE_PERMISSIONS: List<com.google.studiobot.agentsdk.permissions.Permission> =
    listOf(
      com.google.studiobot.agentsdk.permissions.SharedPermissions.READ_PROJECT_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.READ_FILE_PERMISSION,
      com.google.studiobot.agentsdk.permissions.SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
    )

  /**
   * With screenshots enabled, returns six numbered phases. With them disabled, it drops baseline
   * screenshots and visual parity and renumbers the rest as 1 to 4, so code migration becomes 2
   * and clean-up 4.
   */
  fun getPhaseList(screenshotVerificationEnabled: Boolean): String {
    val defaultPhases = """
      1. **Discovery & Planning (`stepId = "$STEP_ID_DISCOVERY"`)**: Deep code analysis, layout exploration, and technical planning.
      2. **Baseline Screenshot Test Creation (`stepId = "$STEP_ID_BASELINE_SCREENSHOTS"`)**: Generating and running baseline screenshot tests.
      3. **Code Migration (`stepId = "$STEP_ID_CODE_MIGRATION"`)**: Converting the XML layouts to Jetpack Compose code.
      4. **Functional Parity Adaptation (`stepId = "$STEP_ID_FUNCTIONAL_PARITY"`)**: Wiring button clicks, listeners, and ViewModel states.
      5. **Visual Parity Verification (`stepId = "$STEP_ID_VISUAL_PARITY"`)**: Running screenshot tests and verifying visual comparison.
      6. **Clean-up & Final Verification (`stepId = "$STEP_ID_CLEANUP"`)**: Deleting legacy files and running final build verification.
    """.trimIndent().trim()

    val noScreenshotPhases = """
      1. **Discovery & Planning (`stepId = "$STEP_ID_DISCOVERY"`)**: Deep code analysis, layout exploration, and technical planning.
      2. **Code Migration (`stepId = "$STEP_ID_CODE_MIGRATION"`)**: Converting the XML layouts to Jetpack Compose code.
      3. **Functional Parity Adaptation (`stepId = "$STEP_ID_FUNCTIONAL_PARITY"`)**: Wiring button clicks, listeners, and ViewModel states.
      4. **Clean-up & Final Verification (`stepId = "$STEP_ID_CLEANUP"`)**: Deleting legacy files and running final build verification.
    """.trimIndent().trim()

    // Both texts are built first, and the flag only picks which one to return.
    return if (screenshotVerificationEnabled) defaultPhases else noScreenshotPhases
  }

  /**
   * Returns <base>/migration_artifacts and creates it, along with any missing parents, when it
   * does not exist. For example, basePath /work/app gives /work/app/migration_artifacts. A null
   * basePath makes getWritableRoot return null, so the base becomes the user.home directory.
   */
  fun getArtifactsDirectory(project: Project): File {
    val writableRoot = getWritableRoot(project)
    val projectBasePath = project.basePath ?: System.getProperty("user.home")
    val projectDir = java.io.File(projectBasePath)
    // The canonical root is preferred, and the raw base path or home directory is used only when
    // getWritableRoot returns null.
    val baseDir = writableRoot?.let { java.io.File(it) } ?: projectDir
    val dir = java.io.File(baseDir, "migration_artifacts")
    // Checking exists before mkdirs means repeated calls from several agent factories leave an
    // existing directory untouched.
    if (!dir.exists()) {
      dir.mkdirs()
    }
    return dir
  }

  /**
   * Returns null only when the project has no base path.
   */
  private fun getWritableRoot(project: Project): String? {
    val basePath = project.basePath ?: return null
    // Canonicalizing resolves relative segments and symlinks, so /work/../work/app becomes
    // /work/app. If that throws, the raw basePath is used instead.
    val canonicalPath = try {
      java.io.File(basePath).canonicalPath
    } catch (e: Exception) {
      basePath
    }
    // Uses forward slashes so the string reads the same on every platform and can still be parsed
    // by the File constructor in getArtifactsDirectory.
    return com.intellij.openapi.util.io.FileUtil.toSystemIndependentName(canonicalPath)
  }
}

package com.android.studio.ml.npa.import_

import com.android.tools.idea.gemini.SourceProjectType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.vfs.VirtualFile

/**
 * The three extraction and matching functions take the project root directory, and the name
 * extractors return null when nothing is found.
 */
interface SourceMigrationProfile : MigrationProfile {
  val projectType: SourceProjectType
  val frameworkNames: String
  /**
   * Implementations that do not override this use "meta-migration" as the root skill name.
   */
  val rootSkillName: String
    get() = "meta-migration"

  /**
   * Checks if the project is a match for the migration.
   *
   * @param dir The project directory.
   * @return True if the project is a match, false otherwise.
   */
  fun isMatch(dir: VirtualFile): Boolean

  /**
   * Extracts the project name from the project root.
   *
   * @param dir The project root directory.
   * @return The extracted project name, or null if it cannot be found.
   */
  fun extractProjectName(dir: VirtualFile): String?

  /**
   * Extracts the application package name from the project root.
   *
   * @param dir The project root directory.
   * @return The extracted package name, or null if it cannot be found.
   */
  fun extractPackageName(dir: VirtualFile): String?

  data class SubagentExtensions(
    val toolSetIds: Set<ToolSetId> = emptySet(),
    val additionalInstructions: String? = null,
  )

  /**
   * Each extension getter defaults to no extra tool sets and null instructions; a profile
   * overrides only the subagents it needs to extend.
   */
  val coderExtensions: SubagentExtensions
    get() = SubagentExtensions()

  val plannerExtensions: SubagentExtensions
    get() = SubagentExtensions()

  val sourceAnalysisExtensions: SubagentExtensions
    get() = SubagentExtensions()

  val criticExtensions: SubagentExtensions
    get() = SubagentExtensions()
}

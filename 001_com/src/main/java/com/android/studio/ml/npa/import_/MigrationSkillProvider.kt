package com.android.studio.ml.npa.import_

import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Provides bundled skills for migration projects.
 *
 * Skills are loaded from migration-specific resource directories, one per
 * [MigrationSkillCategory].
 *
 * This provider is only active for migration projects; for all other projects it returns an empty
 * list via [isMigrationProject].
 */
class MigrationSkillProvider : SkillProvider {

  private companion object {
    /** Root resource directory for the bundled migration skills. */
    const val SKILLS_ROOT = "/uiToolsSkills"

    /** Relative path from the skills root to a resource used to anchor the skills base directory. */
    val SKILL_ANCHOR_SUFFIX = "/${MigrationSkillCategory.COMMON.folderName}/skills.list"
  }

  private val categorySkillsCache = ConcurrentHashMap<MigrationSkillCategory, List<Skill>>()

  override suspend fun getSkills(project: Project): List<Skill> {
    if (!isMigrationProject(project)) return emptyList()

    val config = withContext(Dispatchers.IO) { loadMigrationConfig(project) }
    // A flagged project whose config has no source still gets no skills.
    if (config.source == null) return emptyList()

    // distinct() keeps a category listed twice in the config from contributing its skills twice.
    return config.skills.distinct().flatMap { getSkillsForCategory(it) }
  }

  /**
   * Returns true if [project] is a migration project.
   *
   * First checks the project's `PropertiesComponent` for the migration source project type; if it
   * is not set, falls back to a check performed on the IO dispatcher.
   */
  @VisibleForTesting
  internal suspend fun isMigrationProject(project: Project): Boolean {
    // A disposed project is rejected before its services are looked up.
    if (project.isDisposed) return false

    val properties = PropertiesComponent.getInstance(project)
    // Any non-null value counts, including an empty string.
    if (properties.getValue("GEMINI_MIGRATION_SOURCE_PROJECT_TYPE") != null) return true

    return withContext(Dispatchers.IO) { checkMigrationProject(project) }
  }

  private suspend fun getSkillsForCategory(category: MigrationSkillCategory): List<Skill> {
    // The cache also keeps empty results, so a category with no skills.list stays empty for this
    // instance. Two concurrent first calls may both load a category; the last stored list wins,
    // and both lists have the same content.
    return categorySkillsCache.getOrPut(category) { loadSkillsForCategory(category) }
  }

  private suspend fun loadSkillsForCategory(category: MigrationSkillCategory): List<Skill> {
    return withContext(Dispatchers.IO) {
      val skillsCategorySubdir = category.folderName
      val source = MigrationSkillProvider::class.java.getResourceAsStream("$SKILLS_ROOT/$skillsCategorySubdir/skills.list") ?: return@withContext emptyList()

      // Blank lines and "#" lines are ignored, and duplicate names are dropped so each skill is
      // parsed once.
      val skillNames = source.bufferedReader().useLines { lines ->
        lines
          .map { it.trim() }
          .filter { it.isNotEmpty() && !it.startsWith("#") }
          .distinct()
          .toList()
      }

      val skillSource = SkillSource(SkillFolder.BUILT_IN, ConfigScope.IDE)
      // A listed name without a SKILL.md resource is skipped rather than failing the whole
      // category.
      skillNames.mapNotNull { skillName ->
        val skillUrl = MigrationSkillProvider::class.java.getResource("$SKILLS_ROOT/$skillsCategorySubdir/$skillName/SKILL.md")
          ?: return@mapNotNull null
        SkillParser.loadFromResource(skillUrl, skillSource)
      }
    }
  }

  override fun isBundledSkillsPath(absolutePath: String): Boolean {
    // Expected path: {category}/{skill}/{file within the skill}
    val relativePath = SkillPaths.getRelativeIfConfined(absolutePath, trustedBaseDir) ?: return false
    // limit = 3 keeps nested paths whole, e.g. "common/foo/refs/a.md" splits into ["common",
    // "foo", "refs/a.md"].
    val segments = relativePath.split('/', limit = 3)
    if (segments.size < 3) return false

    // segments[0]: category, segments[1]: skill, segments[2]: path within the skill
    val (category, _, skillFile) = segments
    return MigrationSkillCategory.FOLDER_NAMES.contains(category) && SkillPaths.isSkillOrReferenceFile(skillFile)
  }

  /**
   * Base directory of the bundled skills, resolved from an anchor resource.
   */
  private val trustedBaseDir: String by lazy {
    // This is resolved once, on first use, and reused for every later path check.
    SkillPaths.resolveResourceBaseDir(
      anchorClass = javaClass,
      skillsRoot = SKILLS_ROOT,
      anchorPathSuffix = SKILL_ANCHOR_SUFFIX
    )
  }
}

/*
 * Serves one catalog through the service that caches its zip. Listing and installing both run on
 * the IO dispatcher because they read the zip and write files.
 */
package com.android.studio.ml.bot.skills.catalog

import com.android.studio.ml.bot.skills.GitHubSkillRepository
import com.android.studio.ml.bot.skills.SkillFetcherService
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The skills of a catalog zip that [fetcher] keeps; installing one copies its folder into the scope's skills folder. */
class GitHubSkillCatalogProvider(private val repository: GitHubSkillRepository, private val fetcher: SkillFetcherService) : SkillCatalogProvider {
  override val catalogId: CatalogId = repository.id

  override suspend fun getDiscoverableSkills(project: Project): List<Skill> = withContext(Dispatchers.IO) { fetcher.getSkills(repository) }

  override suspend fun installCatalogSkill(project: Project, skillName: String, scope: ConfigScope) {
    // Only the user-home and project scopes have a skills root. IDE scope, or any null root,
    // throws IllegalArgumentException.
    val root =
      when (scope) {
        ConfigScope.USER_HOME -> SkillPaths.getHomePath()
        ConfigScope.PROJECT_ROOT -> SkillPaths.getProjectPath(project)
        ConfigScope.IDE -> null
      } ?: throw IllegalArgumentException("Skills can't be installed in scope $scope.")
    // The skill is copied into the skills folder under the scope's root, inside a folder named
    // after the skill's own folder in the catalog.
    withContext(Dispatchers.IO) { fetcher.install(repository, skillName, root.resolve(SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path!!)) }
  }
}

/*
 * Collects skills from several places and picks one per name for agents. getAllSkillInstances runs
 * on the IO dispatcher. It gathers the skills of the providers and scans every SkillFolder path
 * under the project root and the home folder. getEnabledSkills ranks the skills by scope, keeps
 * the first of each name and drops the ones SkillsSettings turns off.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The skills of a project: those of the registered [SkillProvider]s, and each SKILL.md in the search
 * folders of the project and of the user's home, in a folder of its own or loose.
 */
@Service(Service.Level.PROJECT)
class SkillRegistry(private val project: Project) {
  /** Every skill found, a skill in several places once per place. */
  suspend fun getAllSkillInstances(): List<Skill> =
    withContext(Dispatchers.IO) {
      val bundled = SkillProvider.EP_NAME.extensionList.flatMap { it.getSkills(project) }
      // The home root is left out when the user.home property is unset.
      val roots = listOf(SkillPaths.getProjectPath(project) to ConfigScope.PROJECT_ROOT) + listOfNotNull(SkillPaths.getHomePath()?.let { it to ConfigScope.USER_HOME })
      bundled +
        roots.flatMap { (root, scope) ->
          SkillFolder.entries.filter { it.path != null }.flatMap { folder -> findSkills(root.resolve(folder.path!!), SkillSource(folder, scope)) }
        }
    }

  /** The skills agents get: one per name (the project's first, then the home's, then bundled ones), without those the user turned off. */
  suspend fun getEnabledSkills(): List<Skill> {
    val settings = SkillsSettings.getInstance()
    // A skill with no source or scope ranks after IDE, and sortedBy is stable, so equals keep
    // discovery order; a project skill and a home skill both named x leave the project's.
    return getAllSkillInstances()
      .sortedBy { it.source?.scope?.let { scope -> SCOPE_ORDER.indexOf(scope) } ?: SCOPE_ORDER.size }
      .distinctBy { it.frontmatter.name }
      .filter { settings.isSkillEnabled(it.frontmatter.name) }
  }

  private fun findSkills(dir: Path, source: SkillSource): List<Skill> {
    if (!dir.isDirectory()) return emptyList()
    // The folder's own SKILL.md comes first, then one per direct subfolder in sorted order; deeper
    // folders are not searched.
    val files = listOf(dir.resolve(SKILL_FILE)) + dir.listDirectoryEntries().sorted().filter { it.isDirectory() }.map { it.resolve(SKILL_FILE) }
    return files.filter { Files.isRegularFile(it) }.mapNotNull { file ->
      val result = try {
        SkillParser.parse(file, source)
      } catch (e: IOException) {
        LOG.warn("Skipping $file", e)
        return@mapNotNull null
      }
      when (result) {
        is SkillParsingResult.Success -> result.skill
        is SkillParsingResult.Error -> {
          LOG.warn("Skipping $file: ${result.message}")
          null
        }
      }
    }
  }

  companion object {
    const val SKILL_FILE = "SKILL.md"
    private val LOG = Logger.getInstance(SkillRegistry::class.java)
    private val SCOPE_ORDER = listOf(ConfigScope.PROJECT_ROOT, ConfigScope.USER_HOME, ConfigScope.IDE)

    fun getInstance(project: Project): SkillRegistry = project.getService(SkillRegistry::class.java)
  }
}

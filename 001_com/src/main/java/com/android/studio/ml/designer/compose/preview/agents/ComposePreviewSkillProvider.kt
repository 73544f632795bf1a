/*
 * Supplies the built-in Compose preview skills, loaded from class resources under a fixed root,
 * and tells whether a path is one of their SKILL.md files. getSkills returns nothing unless two
 * settings allow it and the feature level is at most PREVIEW. isBundledSkillsPath and getSkill
 * both accept only the names in SKILL_NAMES.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.skills.PreBundledSkillsSettings
import com.android.tools.idea.flags.FeatureConfiguration
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.project.Project

internal class ComposePreviewSkillProvider(
  private val currentFeatureConfiguration: FeatureConfiguration = StudioFlags.FLAG_LEVEL.get()
) : SkillProvider {

  override suspend fun getSkills(project: Project): List<Skill> {
    // The level check uses enum order, so any configuration ordered after PREVIEW gets no skills.
    if (
      !StudioBotFlags.getInstance().isSkillsV2Enabled() ||
        !PreBundledSkillsSettings.getInstance().enablePreBundledSkills.value ||
        currentFeatureConfiguration > FeatureConfiguration.PREVIEW
    ) {
      return emptyList()
    }
    // A name whose resource is missing or fails to parse into a skill is dropped instead of
    // failing the list.
    return SKILL_NAMES.mapNotNull { getSkill(it) }
  }

  override fun isBundledSkillsPath(absolutePath: String): Boolean {
    // A path not confined to the resolved base directory gives null, so the answer is false.
    val relativePath =
      SkillPaths.getRelativeIfConfined(absolutePath, trustedBaseDir) ?: return false
    // The text before "/SKILL.md" must match a listed name exactly: "change-compose-ui/SKILL.md"
    // is true, but "x/change-compose-ui/SKILL.md" is false.
    return relativePath.endsWith("/SKILL.md") &&
      SKILL_NAMES.contains(relativePath.removeSuffix("/SKILL.md"))
  }

  /**
   * Resolved once on first use, located through the change-compose-ui SKILL.md resource under the
   * skills root.
   */
  private val trustedBaseDir: String by lazy {
    SkillPaths.resolveResourceBaseDir(
      ComposePreviewSkillProvider::class.java,
      SKILLS_ROOT,
      "/change-compose-ui/SKILL.md",
    )
  }

  companion object {
    private const val SKILLS_ROOT = "/compose-preview-skills"

    private val SKILL_SOURCE = SkillSource(SkillFolder.BUILT_IN, ConfigScope.IDE)

    private val SKILL_NAMES =
      setOf(
        "change-compose-ui",
        "compose-image-to-code",
        "compose-preview-generator",
        "fix-compose-preview-issues",
        "wear-os-responsive-ui",
      )

    suspend fun getSkill(name: String): Skill? {
      // Names not listed return null before any resource lookup.
      if (name !in SKILL_NAMES) return null
      return ComposePreviewSkillProvider::class.java
        .getResource("$SKILLS_ROOT/$name/SKILL.md")
        ?.let { SkillParser.loadFromResource(it, SKILL_SOURCE) }
    }
  }
}

/*
 * Describes skills found on disk: a parsed SKILL.md head, its location, and the folder and scope
 * it came from. Parsing a SKILL.md yields either a skill or an error message.
 */
package com.google.studiobot.datamodel.skills

import com.google.studiobot.datamodel.config.ConfigScope
import java.nio.file.Path

/** A skill an agent can load: its SKILL.md's [frontmatter], the SKILL.md's [location], and where it comes from. */
data class Skill(val frontmatter: SkillFrontmatter, val location: Path, val source: SkillSource? = null)

/** The head of a SKILL.md: the skill's name and what it is for. */
data class SkillFrontmatter(val name: String, val description: String)

/** The [folder] kind and [scope] a skill was found in. */
data class SkillSource(val folder: SkillFolder, val scope: ConfigScope)

/** The folders skills live in; [path] is relative to the home or project folder (none for skills bundled with the IDE). */
enum class SkillFolder(val path: String?) {
  /**
   * Built-in skills have no folder path, so path is null for this constant alone.
   */
  BUILT_IN(null),
  DOT_ANDROID_STUDIO_SKILLS(".androidstudio/skills"),
}

/** A SKILL.md read as a skill, or why it can't be. */
sealed interface SkillParsingResult {
  data class Success(val skill: Skill) : SkillParsingResult

  /**
   * A parsing failure is returned as a value carrying its message.
   */
  data class Error(val message: String) : SkillParsingResult
}

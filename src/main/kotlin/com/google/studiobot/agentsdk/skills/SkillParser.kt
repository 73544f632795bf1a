/*
 * Turns a SKILL.md into a Skill from a virtual file, a path or a bundled resource; each route ends
 * in the text overload. That overload needs a first line of --- and a later closing ---. It reads
 * key: value lines between the two and fails unless name is non-blank.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFrontmatter
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.vfs.VirtualFile
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Reads a SKILL.md: a frontmatter between `---` lines with `name:` and `description:`, then the skill's text. */
object SkillParser {
  fun parse(file: VirtualFile, source: SkillSource? = null): SkillParsingResult =
    parse(String(file.contentsToByteArray(), Charsets.UTF_8), Paths.get(file.path), source)

  fun parse(location: Path, source: SkillSource? = null): SkillParsingResult =
    parse(Files.readString(location), location, source)

  /** The skill of a SKILL.md that the plug-in bundles at [url], or null when it can't be read or parsed. */
  fun loadFromResource(url: URL, source: SkillSource?): Skill? =
    runCatching { (parse(Paths.get(url.toURI()), source) as? SkillParsingResult.Success)?.skill }.getOrNull()

  fun parse(text: String, location: Path, source: SkillSource?): SkillParsingResult {
    // A leading byte-order mark is dropped so the opening --- still matches; for the lines ---,
    // name: x, ---, body, end is 1, and the fields come from the single line name: x.
    val lines = text.removePrefix("\uFEFF").lines()
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
    if (lines.firstOrNull()?.trim() != "---" || end < 0) {
      return SkillParsingResult.Error("No frontmatter: SKILL.md must start with a block between --- lines.")
    }
    val fields =
      lines.subList(1, end + 1).mapNotNull { line ->
        val colon = line.indexOf(':').takeIf { it > 0 && !line[0].isWhitespace() } ?: return@mapNotNull null
        line.substring(0, colon).trim() to line.substring(colon + 1).trim().removeSurrounding("\"").removeSurrounding("'")
      }.toMap()
    val name = fields["name"]?.takeIf { it.isNotBlank() } ?: return SkillParsingResult.Error("The frontmatter has no name.")
    return SkillParsingResult.Success(Skill(SkillFrontmatter(name, fields["description"].orEmpty()), location.toAbsolutePath().normalize(), source))
  }
}

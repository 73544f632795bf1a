/*
 * Works out where skills live and how paths relate to skill folders. Home and project roots come
 * from the config environment when one is given, otherwise from the user.home property and the
 * project's base path, with the current directory as the last resort.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

/** Where skills are looked for: [SEARCH_SUB_DIRS] of the user's home and of the project. */
object SkillPaths {
  val SEARCH_SUB_DIRS: List<String> = SkillFolder.entries.mapNotNull { it.path }

  fun getHomePath(environment: ConfigProjectEnvironment? = null): Path? =
    environment?.homePath ?: System.getProperty("user.home")?.let { Paths.get(it) }

  /** The folder of the resources under [skillsRoot] that [anchorClass] loads, found from the bundled file [anchorPathSuffix] (a path under [skillsRoot]). */
  fun resolveResourceBaseDir(anchorClass: Class<*>, skillsRoot: String, anchorPathSuffix: String): String {
    val probeFile = Paths.get(anchorClass.getResource(skillsRoot + anchorPathSuffix)!!.toURI())
    // Climbs one parent per name in the suffix: /a/b/SKILL.md has three names, so three steps up
    // from the file reach the folder at skillsRoot.
    return generateSequence(probeFile) { it.parent }.elementAt(anchorPathSuffix.trim('/').split('/').size).toString()
  }

  /** Whether [relativePath], a path inside a skill's folder, is its SKILL.md or one of its markdown references. */
  fun isSkillOrReferenceFile(relativePath: String): Boolean = relativePath == SkillRegistry.SKILL_FILE || relativePath.endsWith(".md")

  /** [absolutePath] relative to [baseDir], with `/` between its names, or null when it lies outside [baseDir]. */
  fun getRelativeIfConfined(absolutePath: String, baseDir: String): String? {
    val base = Paths.get(baseDir).normalize()
    val path = Paths.get(absolutePath).normalize()
    // Both paths are normalized first, so .. segments can't escape the base; the base itself gives
    // null, not an empty path.
    return if (path != base && path.startsWith(base)) base.relativize(path).joinToString("/") else null
  }

  fun getProjectPath(project: Project, environment: ConfigProjectEnvironment? = null): Path =
    environment?.projectPath ?: Paths.get(project.basePath ?: ".")
}

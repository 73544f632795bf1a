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

  /** The folder of the resources under [root] that [clazz] loads, found from the bundled file [probe] (a path under [root]). */
  fun resolveResourceBaseDir(clazz: Class<*>, root: String, probe: String): String {
    val probeFile = Paths.get(clazz.getResource(root + probe)!!.toURI())
    return generateSequence(probeFile) { it.parent }.elementAt(probe.trim('/').split('/').size).toString()
  }

  /** [absolutePath] relative to [baseDir], with `/` between its names, or null when it lies outside [baseDir]. */
  fun getRelativeIfConfined(absolutePath: String, baseDir: String): String? {
    val base = Paths.get(baseDir).normalize()
    val path = Paths.get(absolutePath).normalize()
    return if (path != base && path.startsWith(base)) base.relativize(path).joinToString("/") else null
  }

  fun getProjectPath(project: Project, environment: ConfigProjectEnvironment? = null): Path =
    environment?.projectPath ?: Paths.get(project.basePath ?: ".")
}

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

  fun getProjectPath(project: Project, environment: ConfigProjectEnvironment? = null): Path =
    environment?.projectPath ?: Paths.get(project.basePath ?: ".")
}

// Stand-in for the platform's project store (com.intellij.project.stateStore): the project's base folder.
package com.intellij.project

import com.intellij.openapi.project.Project
import java.nio.file.Path

class ProjectStore(val projectBasePath: Path)

val Project.stateStore: ProjectStore
  get() = ProjectStore(Path.of(basePath!!))

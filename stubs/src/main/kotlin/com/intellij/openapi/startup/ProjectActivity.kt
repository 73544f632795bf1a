// Stand-in for the IntelliJ Platform's project startup activities (com.intellij.openapi.startup),
// which the stand-in host runs once the project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}

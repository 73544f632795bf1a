// Stand-in for the platform's run configuration (com.intellij.execution.configurations.RunConfiguration): a
// named configuration of a project.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

interface RunConfiguration {
  val project: Project
  val name: String
}

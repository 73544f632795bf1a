package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.util.graph.Graph

/**
 * Checks whether a source set module has no dependents outside the source set modules of its own
 * Gradle project.
 */
class TopLevelArtifactChecker(moduleManager: ModuleManager) {
  /**
   * Test dependencies are left out of the graph, so a consumer that uses the module only from
   * tests does not stop it being top level.
   */
  private val moduleGraphWithoutTests: Graph<Module> = moduleManager.moduleGraph(false)

  fun isTopLevel(projectData: ProjectData, sourceSetModuleData: SourceSetModuleData): Boolean {
    val sourceSetModulesSet = projectData.sourceSetModules.map { it.module }.toSet()
    // A module with no outgoing neighbours at all also counts as top level.
    return moduleGraphWithoutTests
      .getOut(sourceSetModuleData.module)
      .asSequence()
      .filterNot { sourceSetModulesSet.contains(it) }
      .count() == 0
  }
}

// Stand-in for the platform's module list (com.intellij.openapi.module.ModuleManager): the modules of the
// stand-in Gradle model of the project, and their dependency graph from project(":x") dependencies.
package com.intellij.openapi.module

import com.android.tools.idea.gradle.project.sync.StandinGradleBuild
import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.openapi.project.Project
import com.intellij.util.graph.Graph
import com.intellij.util.graph.GraphGenerator
import com.intellij.util.graph.InboundSemiGraph

class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module>
    get() = StandinGradleBuild.of(project).modules.toTypedArray()

  /** Edges run from a module to those that depend on it; main source sets depend on their projects' main ones, and tests on their own main. */
  fun moduleGraph(includeTests: Boolean): Graph<Module> {
    val all = StandinGradleBuild.of(project).modules
    fun main(path: String) = all.find { it.gradleProject.path == path && it.sourceSet == "main" }
    return GraphGenerator.generate(object : InboundSemiGraph<Module> {
      override fun getNodes(): Collection<Module> = all.filter { includeTests || !it.isTest }

      override fun getIn(n: Module): Iterator<Module> {
        val m = n as StandinGradleModule
        // A project's holder module gets no dependencies.
        val deps = if (m.sourceSet == null) emptyList() else m.gradleProject.dependencies.mapNotNull { main(it) } +
          listOfNotNull(main(m.gradleProject.path).takeIf { m.isTest })
        return deps.filter { includeTests || !it.isTest }.iterator()
      }
    })
  }

  companion object {
    /**
     * A new manager on every call; the platform keeps one per project.
     */
    @JvmStatic fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}

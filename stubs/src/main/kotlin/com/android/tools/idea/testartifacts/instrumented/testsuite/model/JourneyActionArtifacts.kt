// Stand-in for the Android IDE's journey test results (com.android.tools.idea.testartifacts.
// instrumented.testsuite.model.JourneyActionArtifacts): one turn of an action, its screenshot file
// and what the run said about it.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

import com.android.tools.journeys.proto.Step
import com.intellij.openapi.project.Project
import java.io.File
import java.util.Base64

data class JourneyActionArtifacts(val screenshotImage: String? = null, val reasoning: String? = null) {
  companion object {
    /** The turns of the step a journeys test left under "Journeys.Step"; a screenshot path is taken from the project's folder unless absolute. */
    fun parseFromAdditionalTestArtifacts(project: Project, artifacts: Map<String, String>): List<JourneyActionArtifacts> {
      val step = artifacts["Journeys.Step"]?.let { runCatching { Step.parseFrom(Base64.getDecoder().decode(it)) }.getOrNull() } ?: return emptyList()
      return step.turnsList.map { turn ->
        val screenshot = turn.screenshotPath.takeIf { it.isNotEmpty() }?.let { File(it).takeIf(File::isAbsolute) ?: File(project.basePath, it) }
        JourneyActionArtifacts(screenshot?.path, turn.reasoning.takeIf { it.isNotEmpty() })
      }
    }
  }
}

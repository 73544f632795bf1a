/*
 * Registers the Gradle agent tools with the base provider, grouped by tool set. Each register call
 * pairs a ToolSetId with a tool class rather than an instance, and one set can hold several tools.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.deploy.DeployTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers BUILD_PROJECT (the Gradle build and the project structure queries), ASSEMBLE_PROJECT (assemble all modules), SYNC_PROJECT and DEPLOY (build, install and launch an app). */
class GradleBuildToolsProvider : AbstractToolsProvider() {
  /**
   * Every registration happens when the provider is constructed. BUILD_PROJECT ends up holding all
   * eight tools registered under it.
   */
  init {
    register(ToolSetId.BUILD_PROJECT, SmartGradleBuildTool::class)
    register(ToolSetId.BUILD_PROJECT, GradleProjectInfoTool::class)
    register(ToolSetId.BUILD_PROJECT, GetBuildFileLocation::class)
    register(ToolSetId.BUILD_PROJECT, GetGradleArtifactFromFile::class)
    register(ToolSetId.BUILD_PROJECT, GetTestArtifacts::class)
    register(ToolSetId.BUILD_PROJECT, GetSourceFoldersForArtifact::class)
    register(ToolSetId.BUILD_PROJECT, GetAssembleTaskForArtifact::class)
    register(ToolSetId.BUILD_PROJECT, GetTestTaskForArtifact::class)
    register(ToolSetId.ASSEMBLE_PROJECT, GradleAssembleAllTool::class)
    register(ToolSetId.SYNC_PROJECT, GradleSyncTool::class)
    register(ToolSetId.DEPLOY, DeployTool::class)
  }
}

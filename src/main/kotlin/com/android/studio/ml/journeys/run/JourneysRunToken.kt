/*
 * Maps a journey file to the Gradle command that runs it as a device test, and back. commandLine
 * builds the connectedAndroidTest command from the file's path relative to the module's folder.
 * run starts that command, with results going to the editor's view model. The two token checks let
 * a results listener recognize this run's configuration and match a test name to the file.
 */
package com.android.studio.ml.journeys.run

import com.android.studio.ml.journeys.JourneysAndroidTestResultsListener
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.gradle.JourneysTestSuiteViewAdaptor
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.gradle.execution.test.runner.GradleDeviceTestRun
import org.jetbrains.plugins.gradle.service.execution.GradleRunConfiguration

/** How a project system runs journey files as device tests: which run configuration runs a module's journey file, and which of its tests is it. */
interface JourneysRunToken<P : AndroidProjectSystem> {
  fun isRunConfigurationThatRunsJourneyFile(runConfiguration: RunConfiguration, file: VirtualFile, module: Module): Boolean

  fun isRelativePathForJourneyTest(file: VirtualFile, module: Module, testName: String): Boolean
}

/** Gradle's: a journey runs as its module's connected device tests filtered to the journey's path in the module's folder, which names its test. */
object GradleJourneysRunToken : JourneysRunToken<AndroidProjectSystem> {
  /**
   * Null when the module has no guessed folder or the file lies outside it. For example,
   * <module>/journeys/login.journey.xml gives journeys/login.journey.xml.
   */
  private fun relativePath(file: VirtualFile, module: Module): String? = module.guessModuleDir()?.let { VfsUtilCore.getRelativePath(file, it) }

  /**
   * Uses Module.name as the Gradle path segment: module app with that file gives
   * ":app:connectedAndroidTest --tests journeys/login.journey.xml".
   */
  private fun commandLine(file: VirtualFile, module: Module): String = ":${module.name}:connectedAndroidTest --tests ${relativePath(file, module)}"

  /**
   * All three must match: a Gradle configuration rooted at the module's folder whose raw command
   * line is exactly this command.
   */
  override fun isRunConfigurationThatRunsJourneyFile(runConfiguration: RunConfiguration, file: VirtualFile, module: Module): Boolean =
    runConfiguration is GradleRunConfiguration &&
      runConfiguration.externalProjectPath == module.guessModuleDir()?.path &&
      runConfiguration.rawCommandLine == commandLine(file, module)

  /**
   * An exact string comparison: the test name must equal the module-relative path.
   */
  override fun isRelativePathForJourneyTest(file: VirtualFile, module: Module, testName: String): Boolean = relativePath(file, module) == testName

  /** Runs [file] of [module] on the device as a Gradle test, [model] following each action's result; returns at the run's end. */
  fun run(file: VirtualFile, module: Module, model: JourneysEditorViewModel) {
    // Named after the file and rooted at the module's folder; the !! throws when the module has no
    // folder to guess.
    val configuration = GradleRunConfiguration(module.project, file.name, module.guessModuleDir()!!.path, commandLine(file, module))
    // The listener receives this token so it can match reported tests against the file.
    val view = AndroidTestSuiteView(JourneysAndroidTestResultsListener(file, model, this, module))
    // Blocks until the run ends, so callers invoke it off the EDT, as the editor does on the IO
    // dispatcher.
    GradleDeviceTestRun.run(configuration, JourneysTestSuiteViewAdaptor(configuration), view)
  }
}

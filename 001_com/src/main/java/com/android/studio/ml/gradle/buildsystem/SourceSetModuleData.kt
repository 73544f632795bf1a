/*
 * Resolves one module source set to its source folders, its test status and the Gradle tasks that
 * build and test it. Each method branches the same way: Android-linked modules are answered from
 * the Android Gradle model, and within those, test-suite modules are looked up by suite name while
 * others go through the well-known source set enum. Other modules fall back to their IDE source
 * roots and the Gradle test data cached for the module.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeArtifactName
import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.android.tools.idea.gradle.model.impl.IdeModuleWellKnownSourceSet
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.CommonTestType
import com.android.tools.idea.projectsystem.gradle.getHolderModule
import com.android.tools.idea.projectsystem.gradle.isLinkedAndroidModule
import com.android.tools.idea.projectsystem.gradle.isTestSuiteModule
import com.android.tools.idea.util.toIoFile
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.io.FileUtil
import org.jetbrains.kotlin.idea.util.getSourceRoots
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import java.io.File
import java.util.Locale

data class SourceSetModuleData(val module: Module, val gradleProjectPath: String, val sourceSetName: String) {
  /**
   * Returns sources folders for this [SourceSetModuleData].
   *
   * @param gradleModel Not-null for android gradle modules
   */
  fun getSourceFolders(gradleModel: GradleAndroidModel?): List<File> {
    if (gradleModel != null) {
      val sourceProviders = retrieveSourceProviders(gradleModel)
      // A null provider list, from an unknown set or a non-Android module, gives an empty list
      // rather than null.
      return sourceProviders?.flatMap { it.kotlinDirectories } ?: emptyList()
    } else {
      // Without a model, the module's own source roots stand in for the source folders.
      return module.getSourceRoots().map { it.toIoFile() }
    }
  }

  /** Is this module test artifact */
  fun isTestArtifact(): Boolean {
    return if (module.isLinkedAndroidModule()) {
      if (module.isTestSuiteModule) {
        true
      } else {
        // Source set names that the enum does not recognise come back as null and are treated as
        // non-test.
        when (IdeModuleWellKnownSourceSet.fromName(sourceSetName)) {
          IdeModuleWellKnownSourceSet.MAIN -> false
          IdeModuleWellKnownSourceSet.TEST_FIXTURES -> false
          IdeModuleWellKnownSourceSet.UNIT_TEST -> true
          IdeModuleWellKnownSourceSet.ANDROID_TEST -> true
          IdeModuleWellKnownSourceSet.SCREENSHOT_TEST -> true
          null -> false
        }
      }
    } else {
      // A non-Android module counts as a test artifact only when some Gradle test task covers one
      // of its source roots.
      findTestTaskFromGradleModels(module) != null
    }
  }

  /**
   * Returns null for non-Android modules and unrecognised source set names, so callers must treat
   * null as "no providers".
   */
  fun retrieveSourceProviders(gradleModel: GradleAndroidModel): List<IdeSourceProvider>? {
    return if (module.isLinkedAndroidModule()) {
      if (module.isTestSuiteModule) {
        // Test-suite modules key the map by suite name, so a suite missing from the model yields
        // null.
        gradleModel.testSuiteSourceProviders[sourceSetName]
      } else {
        val sourceSet = IdeModuleWellKnownSourceSet.fromName(sourceSetName)
        when (sourceSet) {
          IdeModuleWellKnownSourceSet.MAIN ->
            gradleModel.activeSourceProviders
          IdeModuleWellKnownSourceSet.TEST_FIXTURES ->
            gradleModel.testFixturesSourceProviders
          IdeModuleWellKnownSourceSet.UNIT_TEST ->
            gradleModel.hostTestSourceProviders[CommonTestType.HostTest.UNIT_TEST]
          IdeModuleWellKnownSourceSet.ANDROID_TEST ->
            gradleModel.deviceTestSourceProviders[CommonTestType.DeviceTest.ANDROID_TEST]
          IdeModuleWellKnownSourceSet.SCREENSHOT_TEST ->
            gradleModel.hostTestSourceProviders[CommonTestType.HostTest.SCREENSHOT_TEST]
          null -> null
        }
      }
    } else {
      null
    }
  }

  fun findTasksData(): TasksData {
    return if (module.isLinkedAndroidModule()) {
      // With no model on the holder module, only the project path is reported and both task names
      // stay null.
      val gradleModel = GradleAndroidModel.get(module.getHolderModule())
        ?: return TasksData(gradleProjectPath, null, null)
      val variant = gradleModel.selectedVariant

      if (module.isTestSuiteModule) {
        // The first suite artifact with a matching name wins, and only its first target's test
        // task is kept; no assemble task is given.
        val suiteArtifact = variant.testSuiteArtifacts.firstOrNull { it.suiteName == sourceSetName }
        val tasks = suiteArtifact?.targets?.map { it.testTaskName } ?: emptyList()
        TasksData(gradleProjectPath, null, tasks.firstOrNull())
      } else {
        val sourceSet = IdeModuleWellKnownSourceSet.fromName(sourceSetName)
        // Capitalises the variant name for task names in the default locale, so "debug" gives
        // "testDebugUnitTest" and "validateDebugScreenshotTest". An empty name stays empty, giving
        // "testUnitTest".
        val variantNameInTask = variant.name.takeIf { it.isNotEmpty() }?.replaceFirstChar {
          if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        } ?: variant.name
        when (sourceSet) {
          IdeModuleWellKnownSourceSet.MAIN ->
            TasksData(gradleProjectPath, variant.mainArtifact.assembleTaskName, null)
          IdeModuleWellKnownSourceSet.TEST_FIXTURES -> {
            val testFixturesArtifact = variant.testFixturesArtifact
            TasksData(gradleProjectPath, testFixturesArtifact?.assembleTaskName, null)
          }
          // singleOrNull yields null when there is no matching artifact or more than one, which
          // the fallback below turns into empty task data.
          IdeModuleWellKnownSourceSet.UNIT_TEST ->
            variant.hostTestArtifacts.singleOrNull { it.name == IdeArtifactName.UNIT_TEST }?.let { hostTestArtifact ->
              TasksData(gradleProjectPath, hostTestArtifact.assembleTaskName, "test${variantNameInTask}UnitTest")
            }
          IdeModuleWellKnownSourceSet.ANDROID_TEST ->
            variant.deviceTestArtifacts.singleOrNull { it.name == IdeArtifactName.ANDROID_TEST }?.let { deviceTestArtifact ->
              TasksData(gradleProjectPath, deviceTestArtifact.assembleTaskName, deviceTestArtifact.testOptions?.instrumentedTestTaskName)
            }
          IdeModuleWellKnownSourceSet.SCREENSHOT_TEST ->
            variant.hostTestArtifacts.singleOrNull { it.name == IdeArtifactName.SCREENSHOT_TEST }?.let { hostTestArtifact ->
              TasksData(gradleProjectPath, hostTestArtifact.assembleTaskName, "validate${variantNameInTask}ScreenshotTest")
            }
          null -> null
        }
      } ?: TasksData(gradleProjectPath, null, null)
    } else {
      val testTask = findTestTaskFromGradleModels(module)
      // Set "test" maps to "testClasses", "main" to "assemble", and any other name such as
      // "integration" to "integrationClasses"; every case carries the same looked-up test task.
      return when (sourceSetName) {
        "test" -> TasksData(gradleProjectPath, "testClasses", testTask)
        "main" -> TasksData(gradleProjectPath, "assemble", testTask)
        else -> TasksData(gradleProjectPath, "${sourceSetName}Classes", testTask)
      }
    }
  }

  fun findTestTaskFromGradleModels(module: Module): String? {
    val gradleModuleData = CachedModuleDataFinder.getGradleModuleData(module)
    val moduleSources = module.getSourceRoots().map { it.path }
    // Picks the first TEST entry whose source folders contain, or equal, any module source root;
    // null when the module has no cached Gradle data or nothing matches.
    return gradleModuleData?.findAll(ProjectKeys.TEST)?.firstOrNull { testData ->
      testData.sourceFolders.any { testSourceFolder -> moduleSources.any { FileUtil.isAncestor(testSourceFolder, it, false) } }
    }?.testTaskName
  }

  fun toArtifact(): ArtifactCoordinate {
    return ArtifactCoordinate(gradleProjectPath, sourceSetName)
  }

  /**
   * Same coordinate as above, but with a caller-supplied Gradle path in place of this module's.
   */
  fun toArtifact(gradlePath: String): ArtifactCoordinate {
    return ArtifactCoordinate(gradlePath, sourceSetName)
  }
}

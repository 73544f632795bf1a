// Stand-in for the Android Gradle plug-in's IDE model implementation (com.android.tools.idea.gradle.model.impl):
// the well-known source set names and a custom source folder.
package com.android.tools.idea.gradle.model.impl

import java.io.File

enum class IdeModuleWellKnownSourceSet(val sourceSetName: String) {
  MAIN("main"),
  TEST_FIXTURES("testFixtures"),
  UNIT_TEST("unitTest"),
  ANDROID_TEST("androidTest"),
  SCREENSHOT_TEST("screenshotTest");

  companion object {
    @JvmStatic fun fromName(name: String): IdeModuleWellKnownSourceSet? = entries.find { it.sourceSetName == name }
  }
}

data class IdeCustomSourceDirectoryImpl(val sourceTypeName: String, val directory: File)

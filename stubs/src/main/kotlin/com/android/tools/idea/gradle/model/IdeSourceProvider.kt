// Stand-in for the Android Gradle plug-in's IDE model (com.android.tools.idea.gradle.model): the source
// folders of an Android source set under src/<set>/, and the artifact names of a variant.
package com.android.tools.idea.gradle.model

import com.android.tools.idea.gradle.model.impl.IdeCustomSourceDirectoryImpl
import java.io.File

/** The folders of one Android source set, rooted at [dir] (src/<set>). */
class IdeSourceProvider(val dir: File) {
  /**
   * Each folder here is a fixed name under dir, not the folders that the Android Gradle plug-in
   * reports from the build.
   */
  val manifestFile: File get() = File(dir, "AndroidManifest.xml")
  val javaDirectories: List<File> get() = listOf(File(dir, "java"))
  val kotlinDirectories: List<File> get() = listOf(File(dir, "java"), File(dir, "kotlin"))
  val resourcesDirectories: List<File> get() = listOf(File(dir, "resources"))
  val resDirectories: List<File> get() = listOf(File(dir, "res"))
  val assetsDirectories: List<File> get() = listOf(File(dir, "assets"))
  val aidlDirectories: List<File> get() = listOf(File(dir, "aidl"))
  val customSourceDirectories: List<IdeCustomSourceDirectoryImpl> get() = emptyList()
}

enum class IdeArtifactName { MAIN, UNIT_TEST, ANDROID_TEST, TEST_FIXTURES, SCREENSHOT_TEST }

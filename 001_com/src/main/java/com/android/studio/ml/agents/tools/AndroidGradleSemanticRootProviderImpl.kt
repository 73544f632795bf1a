/*
 * Reports the Gradle user home and the Android SDK location as canonical paths with forward
 * slashes, returning null when either cannot be found.
 */
package com.android.studio.ml.agents.tools

import com.android.tools.idea.sdk.IdeSdks
import com.google.aiplugin.agents.tools.search.AndroidGradleSemanticRootProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import org.gradle.initialization.BuildLayoutParameters
import org.jetbrains.plugins.gradle.settings.GradleSettings

/** Implementation that provides Gradle and Android SDK paths. */
internal class AndroidGradleSemanticRootProviderImpl : AndroidGradleSemanticRootProvider {

  override fun getGradlePath(project: Project): String? {
    // Prefers the project's configured Gradle service directory when it is non-empty. Otherwise it
    // falls back to Gradle's default user home, but only if it exists as a directory; if neither
    // applies, the result is null.
    val gradleUserHome =
      GradleSettings.getInstance(project).serviceDirectoryPath?.takeIf { it.isNotEmpty() }
        ?: BuildLayoutParameters().gradleUserHomeDir.takeIf { it.isDirectory }?.path
        ?: return null
    val nativePath = File(gradleUserHome).canonicalPath
    return FileUtil.toSystemIndependentName(nativePath)
  }

  /**
   * A missing SDK path stays null instead of being canonicalized.
   */
  override fun getAndroidSdkPath(): String? =
    IdeSdks.getInstance().androidSdkPath?.canonicalPath?.let { FileUtil.toSystemIndependentName(it) }
}

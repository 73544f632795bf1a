/*
 * Locates the Android SDK and user home through plug-ins registered on the extension point, with a
 * fallback for the home.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.io.File

/** Tells where the Android SDK and the Android user home are; registered on [EP_NAME]. */
interface AndroidPathProvider {
  fun getAndroidSdkPath(project: Project?, projectDir: File?): File?

  fun getAndroidUserHome(): File

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<AndroidPathProvider> = ExtensionPointName.create("com.android.sml.androidPathProvider")

    /** The Android user home: the provider's, or `~/.android`. */
    fun getAndroidHome(): File =
      EP_NAME.extensionList.firstOrNull()?.getAndroidUserHome() ?: File(System.getProperty("user.home"), ".android")

    /**
     * Unlike the home, which asks only the first provider, the SDK path is the first non-null
     * answer of any provider, in order.
     */
    fun getSdkPath(project: Project?, projectDir: File?): File? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getAndroidSdkPath(project, projectDir) }
  }
}

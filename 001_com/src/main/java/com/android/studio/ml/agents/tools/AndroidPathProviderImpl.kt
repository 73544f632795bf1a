package com.android.studio.ml.agents.tools

import com.android.prefs.AndroidLocationsSingleton
import com.android.tools.idea.sdk.IdeSdks
import com.google.studiobot.agentsdk.permissions.AndroidPathProvider
import com.intellij.openapi.project.Project
import java.io.File

/** Provides paths for the Android SDK and the Android user home directory. */
class AndroidPathProviderImpl : AndroidPathProvider {
  /**
   * Both arguments are ignored; the IDE-wide SDK path is returned for every project.
   */
  override fun getAndroidSdkPath(project: Project?, projectDir: File?): File? {
    return IdeSdks.getInstance().androidSdkPath
  }

  /**
   * Returns the Android preferences location used as ANDROID_USER_HOME.
   */
  override fun getAndroidUserHome(): File {
    return AndroidLocationsSingleton.prefsLocation.toFile()
  }
}

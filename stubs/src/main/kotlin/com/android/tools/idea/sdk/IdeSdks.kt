// Stand-in for the Android IDE's SDK settings (com.android.tools.idea.sdk.IdeSdks): the SDK named by
// ANDROID_HOME or ANDROID_SDK_ROOT, if that folder exists.
package com.android.tools.idea.sdk

import java.io.File

class IdeSdks private constructor() {
  val androidSdkPath: File?
    get() = listOf("ANDROID_HOME", "ANDROID_SDK_ROOT").firstNotNullOfOrNull { System.getenv(it) }?.let(::File)?.takeIf { it.isDirectory }

  companion object {
    private val INSTANCE = IdeSdks()

    @JvmStatic fun getInstance(): IdeSdks = INSTANCE
  }
}

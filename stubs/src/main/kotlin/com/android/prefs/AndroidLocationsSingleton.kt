// Stand-in for the Android tools' user-home lookup (com.android.prefs.AndroidLocationsSingleton): the
// folder ANDROID_USER_HOME names, or ~/.android.
package com.android.prefs

import java.nio.file.Path
import java.nio.file.Paths

object AndroidLocationsSingleton {
  val prefsLocation: Path
    get() = System.getenv("ANDROID_USER_HOME")?.let { Paths.get(it) } ?: Paths.get(System.getProperty("user.home"), ".android")
}

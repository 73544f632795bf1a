// Stand-in for the Android tools' constants (com.android.SdkConstants): XML namespaces and folder names.
package com.android

object SdkConstants {
  const val ANDROID_URI = "http://schemas.android.com/apk/res/android"
  const val TOOLS_URI = "http://schemas.android.com/tools"
  const val AUTO_URI = "http://schemas.android.com/apk/res-auto"
  const val FD_RES = "res"
}

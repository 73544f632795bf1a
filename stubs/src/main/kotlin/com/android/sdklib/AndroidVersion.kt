// Stand-in for the Android SDK's version (com.android.sdklib.AndroidVersion): its API level, as "35".
package com.android.sdklib

class AndroidVersion(val apiLevel: Int) {
  val apiStringWithExtension: String get() = apiLevel.toString()

  companion object {
    /** The version assumed when a device's is unknown. */
    @JvmField val DEFAULT = AndroidVersion(1)
  }
}

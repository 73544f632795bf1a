// Stand-in for the Android tools' helpers (com.android.utils.SdkUtils): a resource's name from its file's.
package com.android.utils

object SdkUtils {
  @JvmStatic fun fileNameToResourceName(fileName: String): String = fileName.substringBefore('.')
}

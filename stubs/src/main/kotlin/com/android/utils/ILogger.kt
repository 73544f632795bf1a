// Stand-in for the Android tools' logger interface (com.android.utils.ILogger): the warning its callers log.
package com.android.utils

interface ILogger {
  fun warning(msgFormat: String, vararg args: Any?)
}

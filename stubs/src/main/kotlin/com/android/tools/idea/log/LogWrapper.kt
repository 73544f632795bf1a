// Stand-in for the Android IDE's logger adapter (com.android.tools.idea.log.LogWrapper): an ILogger that
// writes to the platform's log of a class.
package com.android.tools.idea.log

import com.android.utils.ILogger
import com.intellij.openapi.diagnostic.Logger

class LogWrapper(owner: Class<*>) : ILogger {
  private val log = Logger.getInstance(owner)

  override fun warning(msgFormat: String, vararg args: Any?) = log.warn(if (args.isEmpty()) msgFormat else msgFormat.format(*args))
}

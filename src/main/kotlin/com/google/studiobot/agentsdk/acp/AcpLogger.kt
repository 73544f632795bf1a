/*
 * Names each ACP logger "#acp." followed by the class's full name, so all ACP loggers share one
 * prefix.
 */
package com.google.studiobot.agentsdk.acp

import com.intellij.openapi.diagnostic.Logger

/** The loggers of the ACP client, in the `#acp` category, so that the agents' traffic can be told apart in the IDE's log. */
object AcpLogger {
  fun getInstance(cls: Class<*>): Logger = Logger.getInstance("#acp." + cls.name)
}

// Stand-in for the IntelliJ Platform's logger shortcuts (com.intellij.openapi.diagnostic, logger.kt).
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** Logs the message [lazyMessage] builds, only when debug logging is on. */
inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

/** Logs the message [lazyMessage] builds, only when trace logging is on. */
inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

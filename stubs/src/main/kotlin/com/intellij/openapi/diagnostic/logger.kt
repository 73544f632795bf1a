// Stand-in for the IntelliJ Platform's logger shortcuts (com.intellij.openapi.diagnostic, logger.kt).
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

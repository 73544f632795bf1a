/*
 * Looks up the plug-in's branding texts by key in one resource bundle and fills their placeholders
 * from the given parameters.
 */
package com.google.tools.intellij.aiplugin

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.SmlIjBundle"

/** The message bundle of the plug-in's branding in the IntelliJ IDEs. */
object SmlIjBundle : DynamicBundle(BUNDLE) {
  /**
   * The spread passes the caller's parameters on as separate arguments, in order.
   */
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

/*
 * Looks up localized messages of the ACP client in the AcpHostBundle resource bundle. Keys are
 * checked against that bundle and parameters are filled into the message.
 */
package com.google.aiplugin.acp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.AcpHostBundle"

/** Messages of the ACP client: agents' terms, the registry's errors, connection errors. */
object AcpHostBundle : DynamicBundle(BUNDLE) {
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

/*
 * Looks up localized strings of the chat's shared UI in the messages.AiPluginUiBundle resource
 * bundle and fills in their parameters.
 */
package com.android.studio.ml.bot.ui.compose

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.AiPluginUiBundle"

/** Messages of the chat's shared UI pieces. */
object AiPluginUiBundle : DynamicBundle(BUNDLE) {
  /**
   * Spreads the vararg params into getMessage.
   */
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

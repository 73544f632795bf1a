/*
 * Looks up the chat UI's localized messages by key from the messages.V2Bundle resource bundle.
 */
package com.google.studiobot.ui

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.V2Bundle"

/** Messages of the trajectory (v2) chat UI. */
object V2Bundle : DynamicBundle(BUNDLE) {
  /**
   * Spreading the vararg passes each parameter separately to the message's placeholders.
   */
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

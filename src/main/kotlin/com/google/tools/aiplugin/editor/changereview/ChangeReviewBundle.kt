/*
 * Gives the change review its localized texts from the messages.ChangeReviewBundle bundle.
 */
package com.google.tools.aiplugin.editor.changereview

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.ChangeReviewBundle"

/** The change review's message bundle. */
object ChangeReviewBundle : DynamicBundle(BUNDLE) {
  /**
   * The spread passes params on one by one to getMessage's own varargs.
   */
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

/*
 * Looks up journeys editor messages by key in the messages.JourneysBundle resource bundle, filling
 * any placeholders from params.
 */
package com.android.studio.ml.journeys

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.JourneysBundle"

/** Messages of the journeys editor. */
object JourneysBundle : DynamicBundle(BUNDLE) {
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

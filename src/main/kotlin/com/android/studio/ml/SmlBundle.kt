/*
 * Looks up the plug-in's localized messages in one properties bundle, either at once or lazily.
 */
package com.android.studio.ml

import com.intellij.DynamicBundle
import java.util.function.Supplier
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * Resource path of the properties files; the PropertyKey annotations check keys against it.
 */
@NonNls private const val BUNDLE = "messages.SmlBundle"

/** The plug-in's main message bundle. */
object SmlBundle : DynamicBundle(BUNDLE) {
  /**
   * Looks up and formats the text now, with params filled in.
   */
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) messageKey: String, vararg params: Any): String = getMessage(messageKey, *params)

  /**
   * Defers the lookup until get() is called, so a value made early reads the bundle when used.
   */
  @Suppress("SpreadOperator")
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> =
    getLazyMessage(key, *params)
}

/*
 * Loads the texts of the enterprise settings from the messages.GiasEnterpriseBundle resource
 * bundle through DynamicBundle.
 */
package com.android.studio.ml.enterprise

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.GiasEnterpriseBundle"

/** The texts of the business and enterprise settings. */
object GiasEnterpriseBundle : DynamicBundle(BUNDLE) {
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}

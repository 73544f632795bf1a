/*
 * Looks up onboarding message strings by key in the named resource bundle and fills in any given
 * parameters.
 */
package com.android.studio.ml.onboarding.common

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.OnboardingCommonBundle"

object OnboardingCommonBundle : DynamicBundle(BUNDLE) {
  /**
   * The spread passes each parameter to getMessage as its own argument instead of as one array.
   */
  @Suppress("SpreadOperator")
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    getMessage(key, *params)
}

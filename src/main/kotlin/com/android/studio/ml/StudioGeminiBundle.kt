/*
 * Looks up messages for the plug-in's features in the Android IDE through one private bundle
 * instance.
 */
package com.android.studio.ml

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * Private to this file, so it does not clash with SmlBundle's constant of the same name.
 */
@NonNls private const val BUNDLE = "messages.StudioGeminiBundle"

/** Messages of the plug-in's features in the Android IDE. */
class StudioGeminiBundle private constructor() : DynamicBundle(BUNDLE) {
  companion object {
    /**
     * The only instance; the private constructor prevents others.
     */
    private val INSTANCE = StudioGeminiBundle()

    @Suppress("SpreadOperator")
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = INSTANCE.getMessage(key, *params)
  }
}

/*
 * Declares one module-internal constant holding the language identifier string "textmate".
 */
package com.google.studiobot.ui.components.markdown

internal const val TEXTMATE_LANGUAGE_ID: String = "textmate"

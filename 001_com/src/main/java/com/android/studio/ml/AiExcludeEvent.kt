/*
 * Records which AI actions were blocked, each flag optional and defaulting to null.
 */
package com.android.studio.ml

data class AiExcludeEvent(
  val pasteBlocked: Boolean? = null,
  val intentionActionBlocked: Boolean? = null,
  val passiveActionBlocked: Boolean? = null,
  val contextBlocked: Boolean? = null,
)

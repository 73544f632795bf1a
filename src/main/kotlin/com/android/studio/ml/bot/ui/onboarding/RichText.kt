package com.android.studio.ml.bot.ui.onboarding

/** Marks texts that are shown as rich text. */
object RichText {
  /** The text is markdown. */
  @Retention(AnnotationRetention.SOURCE)
  annotation class Markdown
}

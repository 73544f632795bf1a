/*
 * Gives a thought's two test tags under one base name: "x" gives "x.title" and "x.content.root".
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

/** The test tags of a thought in the timeline: its title and its content. */
data class ThoughtTags(val title: String, val contentRoot: String) {
  companion object {
    /** The tags under [base]. */
    fun build(base: String): ThoughtTags = ThoughtTags(title = "$base.title", contentRoot = "$base.content.root")
  }
}

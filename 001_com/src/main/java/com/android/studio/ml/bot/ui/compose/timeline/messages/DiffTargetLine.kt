package com.android.studio.ml.bot.ui.compose.timeline.messages

/** A line within one of the diff snippets. */
internal data class DiffTargetLine(val snippetIndex: Int, val lineIndex: Int)

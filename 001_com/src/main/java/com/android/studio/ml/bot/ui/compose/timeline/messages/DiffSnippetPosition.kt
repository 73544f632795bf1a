/*
 * Locates a column on a snippet line; isDiffMarker defaults to false.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

internal data class DiffSnippetPosition(
    val lineIndex: Int,
    val column: Int,
    val isDiffMarker: Boolean = false,
)

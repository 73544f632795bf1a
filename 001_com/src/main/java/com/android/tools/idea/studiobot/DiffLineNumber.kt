package com.android.tools.idea.studiobot

/**
 * Represents the source line indices for a single diff line in a [com.android.tools.diff.DiffChunk].
 *
 * - For [com.android.tools.diff.LineType.ADDED] lines, only [newLineNumber] is set.
 * - For [com.android.tools.diff.LineType.REMOVED] lines, only [oldLineNumber] is set.
 * - For [com.android.tools.diff.LineType.CONTEXT] lines, both are set.
 */
data class DiffLineNumber(val oldLineNumber: Int?, val newLineNumber: Int?)

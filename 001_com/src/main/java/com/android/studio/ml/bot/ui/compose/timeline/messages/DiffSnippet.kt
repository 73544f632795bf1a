/*
 * Describes diff content as a sequence of code snippets, each with inserted and deleted line
 * indices, and dividers placed between them.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.studiobot.DiffLineNumber

/**
 * Sealed, so a when over Code and Divider needs no else branch.
 */
sealed class DiffSnippet {
    /** A snippet of code diff content. */
    data class Code(
        val unstyledText: AnnotatedString,
        val insertedLineIndices: List<Int>,
        val deletedLineIndices: List<Int>,
        val lineNumbers: List<DiffLineNumber> = emptyList(),
        val hasHunkHeaders: Boolean = true,
    ) : DiffSnippet()

    /** A divider between code snippets. */
    data class Divider(val gapIndex: Int? = null) : DiffSnippet()
}

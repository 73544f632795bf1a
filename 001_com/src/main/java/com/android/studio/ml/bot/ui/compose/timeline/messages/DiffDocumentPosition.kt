package com.android.studio.ml.bot.ui.compose.timeline.messages

/**
 * Represents a position mapped into the live source-edit document.
 *
 * @property line 1-indexed line number in the current document.
 * @property offset Absolute character offset in the current document.
 */
data class DiffDocumentPosition(val line: Int, val offset: Int)

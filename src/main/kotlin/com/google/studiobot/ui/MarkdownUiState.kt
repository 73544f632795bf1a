package com.google.studiobot.ui

/** Markdown text to render. */
data class MarkdownUiState(val text: String)

package com.google.studiobot.ui.components.markdown

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.markdown.Markdown

/** Draws chat markdown, selectable; a click on a link calls [onUrlClick]. */
@Composable
fun StudioBotMarkdown(markdownUiState: String, modifier: Modifier = Modifier, onUrlClick: (String) -> Unit = {}) {
  Markdown(markdownUiState, modifier, selectable = true, onUrlClick = onUrlClick)
}

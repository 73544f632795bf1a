package com.android.studio.ml

import org.intellij.lang.annotations.Language

/**
 * Welcome information to show in the chat
 */
data class ChatWelcomeInformation(
  // Defines the markdown content
  @get:Language("Markdown")
  val markdown: String,

  // Callback for url been clicked.
  val onUrlClick: (url: String) -> Unit,
)

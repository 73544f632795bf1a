package com.android.studio.ml.bot.ui.compose.timeline.messages

/**
 * Direction for expanding context lines around a diff snippet.
 */
enum class DiffExpandDirection {
  /** Load more lines before the current visible range. */
  UP,

  /** Load more lines after the current visible range. */
  DOWN,
}

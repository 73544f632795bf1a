package com.android.studio.ml.bot

/** How the chat answers a query: a plain chat answer, or an agent that runs tools. */
enum class ResponseMode {
  Chat,
  Agent,
}

package com.android.studio.ml.bot

/** How the chat answers: a plain chat, or an agent that runs tools. */
enum class ResponseMode { Chat, Agent }

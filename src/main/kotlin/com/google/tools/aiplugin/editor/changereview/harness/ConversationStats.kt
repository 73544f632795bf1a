package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.conversations.Conversation

/** Submits [query] to the conversation, whose telemetry listener records the query's statistics. */
suspend fun Conversation.submitAndRecordStats(query: String) = submitUserQuery(query, emptyList(), emptyList())

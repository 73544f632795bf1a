package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.Conversation

/**
 * Updates a session config option on [conversation].
 *
 * [AcpConfigOptionController1] `invoke` delegates here.
 */
@Suppress("MethodMayBeStatic")
internal suspend fun defaultSetConfigOption(conversation: Conversation, configId: String, value: String) {
  // Callers always pass plain strings; the typed value is chosen here, so the same config id can
  // receive a boolean or a string.
  conversation.setConfigOption(configId, value.toAcpSessionStateConfigOption())
}

/** Strict `true`/`false` become a boolean value; anything else stays a string value. */
private fun String.toAcpSessionStateConfigOption(): AcpSessionState.ConfigOptionValue {
  // Only exact lowercase "true" or "false" become booleans; "True", "1" or " true" stay string
  // values.
  return toBooleanStrictOrNull()?.let(AcpSessionState.ConfigOptionValue::BoolValue)
    ?: AcpSessionState.ConfigOptionValue.StringValue(this)
}

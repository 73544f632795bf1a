/*
 * Default target of the `setConfigOption` lambda in `AcpConfigOptionController`, forwarding to
 * `defaultSetConfigOption`.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.Conversation

internal object AcpConfigOptionController1 {
  suspend operator fun invoke(conversation: Conversation, configId: String, value: String) {
    defaultSetConfigOption(conversation, configId, value)
  }
}

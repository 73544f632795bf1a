/*
 * Holds two app-wide settings as state flows. The auto-approve switch is exposed read-only and
 * changed only through its setter. The conversation mode can be written by anyone holding it and
 * starts at FAST.
 */
package com.android.studio.ml.bot.agents

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The agents' settings: whether the tool calls of agents run without asking the user, and the chat's mode. */
@Service(Service.Level.APP)
class AgentSettingsService {
  /**
   * Off until setAutoApproveEnabled turns it on.
   */
  private val autoApprove = MutableStateFlow(false)

  val isAutoApproveEnabled: StateFlow<Boolean> = autoApprove.asStateFlow()

  fun setAutoApproveEnabled(enabled: Boolean) {
    autoApprove.value = enabled
  }

  /** How the chat answers: the agent acting on the project by default. */
  val conversationMode: MutableStateFlow<ConversationMode> = MutableStateFlow(ConversationMode.FAST)
}

/** How the chat answers: by asking alone, as an agent that acts, or as an agent that plans first. */
enum class ConversationMode { ASK, FAST, PLANNING }
